/*
 * Static helpers that decode seal image bytes into a BufferedImage and then alter it. They can
 * convert some indexed-colour images to a 15-bit RGB layout, strike through with gray bands,
 * scale, recolour, make near-white pixels nearly transparent, and stamp text inside or around the
 * image. They can also rotate by quarter turns or place the image on a canvas of another size. No
 * state is shared, so calls chain in any order; invalidImg, decrypt and the in-image part of
 * addText draw on the image passed in, while resize, alpha, filler and non-zero rotate build a new
 * one.
 */
package com.garsalix.ofd.img;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtils {


    /**
     * Redraws onto a same-size TYPE_USHORT_555_RGB canvas, 5 bits per colour channel and no alpha,
     * so the indexed palette is replaced by direct colours.
     */
    private static BufferedImage _arrange(BufferedImage bi) throws IOException {
        BufferedImage bufferedImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_USHORT_555_RGB);
        Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
        g2D.drawImage(bi, 0, 0, null);
        g2D.dispose();
        return bufferedImage;
    }

    /**
     * Samples the pixel at (1, 1), so the image must be at least 2 by 2 or getRGB throws. rgb ==
     * -1 is opaque white, 0xFFFFFFFF, which already implies the three channel tests.
     */
    private static boolean isNeedArrange(BufferedImage bi) {
        int rgb = bi.getRGB(1, 1);
        int R = (rgb & 0xff0000) >> 16;
        int G = (rgb & 0xff00) >> 8;
        int B = (rgb & 0xff);
        //左上角像素为白色且图片为索引色（type 13）时需要转换
        if (rgb == -1 && R == 255 && G == 255 && B == 255 && BufferedImage.TYPE_BYTE_INDEXED == bi.getType()) {
            return true;
        }
        return false;
    }

    public static BufferedImage arrange(byte [] imgdata) throws IOException {
        // If no installed reader recognises the bytes, ImageIO returns null and the pixel test
        // then throws a NullPointerException.
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(imgdata));
        if (isNeedArrange(bi)) {
            bi = _arrange(bi);
        }

        return bi;
    }

    /**
     * Two gray bands cross the full width, centred vertically, each a third of 30 * percent tall
     * with a third-tall gap between. With percent 1 on a 100-pixel-high image: band height 30,
     * start 50 - 15 = 35, bands on rows 35 to 44 and 55 to 64.
     */
    public static BufferedImage invalidImg(BufferedImage bi, double percent) {
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(128, 128, 128));
        double height = (float) (30 * percent);
        int start = (int) (bi.getHeight() / 2 - height / 2.0);
        g.fillRect(0, start, bi.getWidth(), (int) (height / 3.0));
        g.fillRect(0, (int) (start + height / 3.0 * 2), bi.getWidth(), (int) (height / 3.0));
        g.dispose();
        return bi;
    }
    
    /**
     * Same layout, except the first band's thickness comes from Xpercent while its position and
     * the second band come from Ypercent. Xpercent 2 and Ypercent 1 on a 100-pixel-high image give
     * 20 rows from row 35, then 10 rows from row 55.
     */
    public static BufferedImage invalidImg(BufferedImage bi, double Xpercent, double Ypercent){
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(128, 128, 128));
        double height = (float) (30 * Ypercent);
        double width = (float) (30 * Xpercent);
        int start = (int) (bi.getHeight() / 2 - height / 2.0);
        g.fillRect(0, start, bi.getWidth(), (int) (width / 3.0));
        g.fillRect(0, (int) (start + height / 3.0 * 2), bi.getWidth(), (int) (height / 3.0));
        g.dispose();
        return bi;
    }

    /**
     * Nearest-neighbour sampling, so no smoothing; a null destination makes filter allocate the
     * result, e.g. scale 0.5 turns 200 by 100 into 100 by 50.
     */
    public static BufferedImage resize(BufferedImage image, double scaleX, double scaleY) {
        AffineTransform transform = AffineTransform.getScaleInstance(scaleX, scaleY);
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        return op.filter(image, null);
    }

    public static BufferedImage resize(BufferedImage image, double scale) {
        return resize(image, scale, scale);
    }


    /**
     * Maps every pixel to one of two fixed colours, in place: near-white (each channel above 225)
     * or the all-zero value gets the first, anything else the second. For example 0xFFF0F0F0 takes
     * the first and 0xFF808080 the second.
     */
    public static BufferedImage decrypt(BufferedImage bi) {
        for (int y = bi.getMinY(); y < bi.getHeight(); y++) {
            for (int x = bi.getMinX(); x < bi.getWidth(); x++) {
                int rgb = bi.getRGB(x, y);
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);
                if (255 - R < 30 && 255 - G < 30 && 255 - B < 30 || rgb == 0) {

                    rgb = -2894893;

                } else {
                    rgb = -12434878;
                }
                bi.setRGB(x, y, rgb);
            }
        }
        return bi;
    }

    /**
     * Copies the image onto a premultiplied ABGR canvas through ImageIcon, then gives each
     * near-white pixel (every channel above 225) an alpha of 1 out of 255, e.g. 0xFFF0F0F0 becomes
     * 0x01F0F0F0; other pixels are written back as read.
     */
    public static BufferedImage alpha(BufferedImage bi) {
        ImageIcon imageIcon = new ImageIcon(bi);
        BufferedImage _bi = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);

        Graphics2D g2D = (Graphics2D) _bi.getGraphics();
        g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        g2D.dispose();

        // alpha is never changed, so alpha + 1 is always 1.
        int alpha = 0;
        for (int y = _bi.getMinY(); y < _bi.getHeight(); y++) {
            for (int x = _bi.getMinX(); x < _bi.getWidth(); x++) {
                int rgb = _bi.getRGB(x, y);
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);
                if (255 - R < 30 && 255 - G < 30 && 255 - B < 30) {
                    rgb = ((alpha + 1) << 24) | (rgb & 0x00ffffff);
                }
                _bi.setRGB(x, y, rgb);
            }
        }
        return _bi;
    }
    
    /**
     * Two passes: inside texts are drawn straight onto bi, while texts whose type name starts with
     * OUT_ are collected and grow the margins. If any were collected, a larger white canvas is
     * built with bi at (left, top) and those texts are drawn in the margins. Returns bi itself
     * when the list is null, empty or has no OUT_ entries.
     */
    public static BufferedImage addText(BufferedImage bi, List<KGTextInfo> textInfoList) {
        if(textInfoList == null || textInfoList.size()  == 0)
            return bi;
        
        // left and right end up as the widest OUT_ text on that side, top and bottom as the
        // tallest, so each margin fits its largest text.
        int oriWidth = 0;
        int oriHeight = 0;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        
        oriWidth = bi.getWidth(null);
        oriHeight = bi.getHeight(null);
        
        List<KGTextInfo> outText = new ArrayList<KGTextInfo>();
        
        Graphics2D g2D = (Graphics2D) bi.getGraphics();        
        for(int i=0; i < textInfoList.size(); i++){
            KGTextInfo textInfo = textInfoList.get(i);
            Font font = new Font(textInfo.getFontName(),textInfo.getFontStyle(),textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));
            
            // Taken after setting this entry's font, so width and height belong to this text;
            // height is the full line height.
            FontMetrics  fontMetrics  = g2D.getFontMetrics();
            int width = fontMetrics.stringWidth(textInfo.getSignText());
            int height = fontMetrics.getHeight();
            
            // XY counts y from the bottom edge, and y becomes the baseline. Example: 200 by 100
            // image, x 50, y 20, text 40 wide and 16 high, centred: x = 50 - 20 = 30, baseline 80
            // + 8 = 88.
            if(textInfo.getPosType() == TextInfoPosType.XY){
                float x = textInfo.getX();
                float y = oriHeight - textInfo.getY();
                if(textInfo.isCenter()){
                    x = x - width / 2.0F;
                    y = y + height / 2.0F;
                }
                g2D.drawString(textInfo.getSignText(), x, y);
                continue;
            }
                
            if(textInfo.getPosType() == TextInfoPosType.XYPERCENT){
                // Percent positions scale by the image size, y again from the bottom: 0.5 and 0.25
                // on 200 by 100 give x 100 and baseline 75.
                float x = oriWidth*textInfo.getXPercent();
                float y = oriHeight - oriHeight*textInfo.getYPercent();
                if(textInfo.isCenter()){
                    x = x - width / 2.0F;
                    y = y + height / 2.0F;
                }
                g2D.drawString(textInfo.getSignText(), x, y);
                continue;
            }
            
            if(!textInfo.getPosType().toString().startsWith("OUT_")){
                // dis lifts the baseline off the bottom edge; font size 12 with line height 16
                // puts the baseline at oriHeight - 4. Types not in the switch draw nothing.
                int dis = (height - font.getSize());
                int x = 0;
                int y = 0;
                switch(textInfo.getPosType()){
                    case SOUTH_LEFT:    
                        g2D.drawString(textInfo.getSignText(), x, oriHeight - dis);
                        break;
                    case SOUTH_CENTER:
                        x = oriWidth/2;
                        g2D.drawString(textInfo.getSignText(), x - width/2, oriHeight - dis);
                        break;
                    case SOUTH_RIGHT:
                        g2D.drawString(textInfo.getSignText(),oriWidth - width, oriHeight - dis);
                        break;
                    case WEST_MIDDLE:
                        y = oriHeight/2;
                        g2D.drawString(textInfo.getSignText(),x, y + height/2);
                        break;
                    case CENTER_MIDDLE:
                        x = oriWidth/2;
                        y = oriHeight/2;
                        g2D.drawString(textInfo.getSignText(),x - width/2, y + height/2);
                        break;
                    case EAST_MIDDLE:
                        y = oriHeight/2;
                        g2D.drawString(textInfo.getSignText(), oriWidth - width, y + height/2);
                        break;
                    case NORTH_LEFT:
                        g2D.drawString(textInfo.getSignText(), x, height);
                        break;
                    case NORTH_CENTER:
                        x = oriWidth/2;
                        g2D.drawString(textInfo.getSignText(),x - width/2,height);
                        break;
                    case NORTH_RIGHT:
                        g2D.drawString(textInfo.getSignText(),oriWidth - width, height);
                        break;
                    default:
                        break;
                }
                continue;
            }
            
            // Each OUT_ type grows only the margins it occupies, and a corner type grows one
            // vertical and one horizontal margin. An OUT_ type named in no branch grows nothing
            // but is still kept for the second pass.
            if(textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT
                 || textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE
                 || textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT){
                
                if(bottom < height)
                    bottom = height;
                
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT
                        || textInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER
                        || textInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT){
                
                if(top < height)
                    top = height;
                
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP
                        || textInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM){
                
                if(left < width)
                    left = width;
                
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE
                        || textInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM){
                if(right < width)
                    right = width;
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST){
                if(top < height)
                    top = height;
                if(left < width)
                    left = width;
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST){
                if(bottom < height)
                    bottom = height;
                if(left < width)
                    left = width;
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH){
                if(top < height)
                    top = height;
                if(right < width)
                    right = width;
            }else if(textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST){
                if(bottom < height)
                    bottom = height;
                if(right < width)
                    right = width;
            }
            outText.add(textInfo);
        }
        // Texts already drawn stay on bi, which becomes the middle of the new canvas.
        g2D.dispose();
        
        if(outText.size() <= 0)
            return bi;
        
        // Example: a 120 by 60 image with a 30-wide west text and a 16-high south text becomes 150
        // by 76, with the image drawn at (30, 0).
        BufferedImage newbuffimg = new BufferedImage(oriWidth + left + right, oriHeight + top + bottom, BufferedImage.TYPE_4BYTE_ABGR);
        g2D = newbuffimg.createGraphics();
        g2D.setBackground(Color.WHITE);
        g2D.fillRect(0, 0, oriWidth + left + right, oriHeight + top + bottom);
        g2D.drawImage(bi, left, top, null);
        
        for(KGTextInfo textInfo:outText){
            // Font and metrics are rebuilt on the new graphics; for the same text they give the
            // same width and height as in the first pass.
            Font font = new Font(textInfo.getFontName(),textInfo.getFontStyle(),textInfo.getFontSize());
            g2D.setFont(font);
            g2D.setColor(new Color(textInfo.getFontColor()));
            
            FontMetrics  fontMetrics  = g2D.getFontMetrics();
            int width = fontMetrics.stringWidth(textInfo.getSignText());
            int height = fontMetrics.getHeight(); 
            int dis = (height - font.getSize());
            int x = 0;
            int y = 0;                    
            // South and north texts are centred on one sixth, half or five sixths of the original
            // width, offset by left; width 120, left 0, text 30 wide gives OUT_SOUTH_LEFT x = 20 -
            // 15 = 5. South baselines sit dis above the canvas bottom, north baselines one line
            // height below its top.
            if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_LEFT) {
                x = left + oriWidth / 6 - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_MIDDLE) {
                x = left + oriWidth / 2 - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_RIGHT) {
                x = left + (oriWidth - oriWidth / 6) - width / 2;
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_LEFT) {
                x = (left + oriWidth / 6) - width / 2;
                y = (height);
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_CENTER) {
                x = (left + oriWidth / 2) - width / 2;
                y = height ;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_RIGHT) {
                x = (left + (oriWidth - oriWidth / 6)) - width / 2;
                y = height ;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_TOP) {
                y = top + height ;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_MIDDLE) {
                y = top + oriHeight / 2 + height / 2;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_WEST_BUTTOM) {
                y = top + oriHeight - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_TOP) {
                x = left + oriWidth;
                y = top + height;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_MIDDLE) {
                x = left + oriWidth;
                y = top + oriHeight / 2 + height / 2;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_BUTTOM) {
                x = left + oriWidth;
                y = top + oriHeight - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_NORTH_WEST) {
                y = (height);
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_WEST) {
                y = top + oriHeight + bottom - dis;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_EAST_NORTH) {
                x = left + oriWidth;
                y = height ;
            } else if (textInfo.getPosType() == TextInfoPosType.OUT_SOUTH_EAST) {
                x = left + oriWidth;
                y = top + oriHeight + bottom - dis;
            }
            g2D.drawString(textInfo.getSignText(), x, y);
        }
        g2D.dispose();
        return newbuffimg;
    }
    
    
    /**
     * angle counts quarter turns, so 1 is 90 degrees and -1 is -90. Zero returns the same object;
     * half turns keep w by h, and odd quarter turns swap to h by w, e.g. 200 by 100 becomes 100 by
     * 200.
     */
    public static BufferedImage rotate(BufferedImage buffimg, int angle){
        if(angle == 0)
            return buffimg;
        
        //angle以90度为单位
        int _angle = angle * 90;

        int w = buffimg.getWidth();
        int h = buffimg.getHeight();
        BufferedImage tempimg = null;
        Graphics2D graphics2d = null;
        // The transparency code (1, 2 or 3) is used as the image type, and those numbers are
        // TYPE_INT_RGB, TYPE_INT_ARGB and TYPE_INT_ARGB_PRE, so the new image keeps the source's
        // kind of transparency.
        int type = buffimg.getColorModel().getTransparency();
        if(_angle % 180 == 0){
            tempimg = new BufferedImage(w, h, type);
            graphics2d = tempimg.createGraphics();
            //旋转图片
            graphics2d.rotate(Math.toRadians(_angle), w / 2d, h / 2d);
        }else if(_angle % 90 == 0){
            tempimg = new BufferedImage(h, w, type);
            graphics2d = tempimg.createGraphics();
            // A turn to the right (90, -270) pivots on (h/2, h/2), a turn to the left (-90, 270) on
            // (w/2, w/2), so the turned image lands inside the h by w canvas. The halves are not
            // rounded, or an odd side would shift the image by a pixel.
            if(_angle < 0){
                if(_angle == -270)
                    graphics2d.rotate(Math.toRadians(_angle), h / 2d, h / 2d);
                else
                    graphics2d.rotate(Math.toRadians(_angle), w / 2d, w / 2d);
            }else{
                if(_angle == 90)
                    graphics2d.rotate(Math.toRadians(_angle), h / 2d, h / 2d);
                else
                    graphics2d.rotate(Math.toRadians(_angle), w / 2d, w / 2d);
            }
        }
        
        //输出图片
        graphics2d.drawImage(buffimg, 0, 0, null);
        graphics2d.dispose();
        
        return tempimg;
    }
    
    /**
     * Makes a transparent newwidth by newheight canvas and draws bi with its top-left at (x, y);
     * anything beyond the canvas is clipped, so this can pad and crop in one call.
     */
    public static BufferedImage filler(BufferedImage bi, int newwidth, int newheight, int x, int y){
        BufferedImage new_bi = new BufferedImage(newwidth, newheight, BufferedImage.TYPE_4BYTE_ABGR_PRE);
        
        Graphics2D g2D = (Graphics2D) new_bi.getGraphics();
        g2D.drawImage(bi, x, y, null);
        g2D.dispose();
        
        return new_bi;
    }
}
