/*
 * Builds a rectangular seal as PNG bytes. The whole image is filled with the text colour, and a
 * white inner rectangle inset by border leaves a frame. The canvas is then rotated about the image
 * centre and the text is drawn with its characters spread across the inner width. Text is split at
 * its first line break and the rest handled recursively, each line one lineHeight lower, until
 * maxLine is reached. Finally every pixel receives the same alpha derived from the alpha setting,
 * and the image is encoded. All settings come from fields set through the setters before squarePng
 * is called.
 */
package com.garsalix.ofd.img.seal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 方形印章<br>
 */
public class SquareSeal {
  private int imageWidth = 100;// 图片宽度
  private int imageHigth = 105;// 图片高度
  private String text;// 印章文本
  private Font textFont = new Font("宋体", Font.BOLD, 40);// 文字字体
  private Color textColor = Color.red;// 文字颜色
  private int border = 5;// 边框大小
  /**
   * A negative value makes squarePng use the font's metric height as the line height.
   */
  private float lineHeight = -1;// 每行高度
  private float maxWidth = 500;// 最大宽度
  private int maxLine = 10;// 最大行数
  private boolean trim = false;// 是否修剪首位及段落
  private boolean lineIndent = false;// 是否段落缩进

  private double angle = 0d;// 角度
  /**
   * squarePng clamps this into 0..10 and stores the clamped value back in the field.
   */
  private int alpha = 0;// 透明度 0~10，0不透明

  /**
   * 生成png印章
   */
  public byte[] squarePng() throws IOException {
    // An ARGB image is needed so the alpha pass below has a channel to write.
    BufferedImage image = new BufferedImage(imageWidth, imageHigth, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g2D = (Graphics2D) image.getGraphics();
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2D.setColor(textColor);
    // Filling everything, then the inset white area, leaves a frame: 283 by 113 with border 3
    // gives a white 277 by 107 area at (3, 3).
    g2D.fillRect(0, 0, imageWidth, imageHigth);
    g2D.setColor(Color.white);
    g2D.fillRect(border, border, imageWidth - border * 2, imageHigth - border * 2);

    // 绘制文字
    g2D.setColor(textColor);
    // The rotation set next comes after the frame is painted, so only the text is turned.
    g2D.setFont(textFont);
    // 绕图片中心旋转
    g2D.rotate(Math.toRadians(angle), imageWidth / 2, imageHigth / 2);

    // Null or empty text yields a frame with no text.
    if (text != null && !"".equals(text)) {
      FontMetrics fontMetrics = g2D.getFontMetrics(textFont);
      // 宽度
      int lineWidth = fontMetrics.stringWidth(text);
      // 文字高度
      int height = fontMetrics.getHeight() - fontMetrics.getAscent() / 2;

      // 可用宽度
      int width = imageWidth - 2 * border;

      // Only text containing a line break makes use of top. A single line, drawn at top 0, ends in
      // drawString(g, text, -1), which centres it vertically.
      if (text.indexOf("\n") >= 0 || text.indexOf("\r\n") >= 0) {
        drawString(g2D, text, lineHeight < 0 ? fontMetrics.getHeight() : lineHeight, maxWidth, maxLine, border, 0, trim, lineIndent);
      } else {
        drawString(g2D, text, lineHeight < 0 ? fontMetrics.getHeight() : lineHeight, maxWidth, maxLine, border,
            0, trim, lineIndent);
      }
    }
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    if (alpha < 0) {
      alpha = 0;
    } else if (alpha > 10) {
      alpha = 10;
    }

    int pixel;
    for (int y = image.getMinY(); y < image.getHeight(); y++) {
      for (int x = image.getMinX(); x < image.getWidth(); x++) {
        // The opacity is (10 - alpha) * 255 / 10 in integer arithmetic, so alpha 2 gives 204 and
        // alpha 0 gives 255. It replaces the alpha of every pixel, white ones included, so the
        // whole image shares one opacity.
        pixel = image.getRGB(x, y);
        // 透明度
        pixel = (((10 - alpha) * 255 / 10) << 24) | (pixel & 0x00ffffff);
        image.setRGB(x, y, pixel);
      }
    }
    ImageIO.write(image, "PNG", byteArrayOutputStream);
    return byteArrayOutputStream.toByteArray();
  }

  private void drawString(Graphics2D g, String text, float lineHeight, float maxWidth, int maxLine, float left, float top, boolean trim,
      boolean lineIndent) {
    if (text == null || text.length() == 0) {
      return;
    }
    // Runs of line feeds collapse to one before trimming, so blank lines vanish and leading or
    // trailing breaks are removed.
    if (trim) {
      // 规范文本
      text = text.replaceAll("\\n+", "\n");
      // trim
      text = text.trim();
    }

    if (lineIndent) {
      // Each line gets two full-width spaces in front, the first line through the prefix and the
      // others through the replacement.
      text = "　　" + text.replaceAll("\\n", "\n　　");
    }

    drawString(g, text, lineHeight, maxWidth, maxLine, left, top);
  }

  private void drawString(Graphics2D g, String text, float lineHeight, float maxWidth, int maxLine, float left, float top) {
    if (text == null || text.length() == 0) {
      return;
    }

    FontMetrics fm = g.getFontMetrics();
    StringBuilder sb = new StringBuilder();
    char c;
    for (int i = 0; i < text.length(); i++) {
      c = text.charAt(i);
      sb.append(c);
      fm.stringWidth(sb.toString());
      // In "AB\r\nCD" the first "\n" comes after the "\r", so the loop meets the "\r\n" index
      // first and skips both characters; in "AB\nCD" it stops at 2 and skips one.
      if (i == text.indexOf("\n") || i == text.indexOf("\r\n")) {
        int end = i;// 换行符不属于本行
        if (i == text.indexOf("\n") || i == text.indexOf("\r\n")) {
          i += i == text.indexOf("\r\n") ? 2 : 1;
        }

        // Lines are peeled off one per call, each recursion having one fewer maxLine; when only
        // one line is left, that line is drawn directly at left and top with "…" appended, and
        // everything after it is dropped.
        if (maxLine > 1) {
          // 居中
          drawString(g, text.substring(0, end), (int) top);
          // The recursion gets the text after the break and a top moved down by one lineHeight.
          drawString(g, text.substring(i), lineHeight, maxWidth, maxLine - 1, left, top + lineHeight);
        } else {
          if (i > 0) {
            // "…"代替剩余文字
            g.drawString(text.substring(0, end) + "…", left, top);
          }
        }
        return;
      }
    }

    // 单行里
    // 居中; the last of several lines goes at its own top.
    drawString(g, text, top > 0 ? (int) top : -1);
  }
  
  /**
   * 绘制文字到图片中<br>
   * 
   * @param g
   * @param text
   */
  private void drawString(Graphics2D g, String text, int offsetH) {
    FontMetrics fontMetrics = g.getFontMetrics(textFont);
    // 宽度
    int lineWidth = fontMetrics.stringWidth(text);
    // 文字高度
    int height = fontMetrics.getHeight() - fontMetrics.getAscent() / 2;

    // 可用宽度
    int width = imageWidth - 2 * border;

    int dw;
    String ch;
    int start = 0;
    // 文字长度短于外框
    if (lineWidth <= width) {
      // 多出长度
      dw = width - lineWidth;
      // 分段长度
      int dis = dw / (text.length() + 1);

      // Example: an inner width of 277 and seven 25-wide characters leave 102 spare and a gap of
      // 102 / 8 = 12, so the first character starts at border + 12.
      start = border;
      for (int i = 0; i < text.length(); i++) {
        ch = String.valueOf(text.charAt(i));

        lineWidth = fontMetrics.stringWidth(ch);
        // 间隔
        start = start + dis;
        // height is the line height minus half the ascent. A negative offsetH centres the baseline
        // at (imageHigth + height) / 2; otherwise the baseline is at (imageHigth - height) / 2
        // plus offsetH.
        if (offsetH >= 0) {
          g.drawString(ch, (float) start, (imageHigth - height) / 2f + (offsetH == 0 ? 0 : offsetH));
        } else {
          g.drawString(ch, (float) start, (imageHigth + height) / 2f);
        }
        // 增加宽度
        start += lineWidth;
      }
    } else {
      // Example: an inner width of 277 and ten characters give points 25.18 apart, with the first
      // character centred at border + 25.18.
      float size = (float) width / (text.length() + 1);
      for (int i = 0; i < text.length(); i++) {
        ch = String.valueOf(text.charAt(i));
        start = (int) (border + size * (i + 1) - fontMetrics.stringWidth(ch) / 2);
        if (offsetH >= 0) {
          g.drawString(ch, (float) start, (imageHigth - height) / 2f + (offsetH == 0 ? 0 : offsetH));
        } else {
          g.drawString(ch, (float) start, (imageHigth + height) / 2f);
        }
      }
    }
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public void setImageWidth(int imageWidth) {
    this.imageWidth = imageWidth;
  }

  public int getImageHigth() {
    return imageHigth;
  }

  public void setImageHigth(int imageHigth) {
    this.imageHigth = imageHigth;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setText(String text, Font font) {
    this.text = text;
    this.textFont = font;
  }

  public int getBorder() {
    return border;
  }

  public void setBorder(int border) {
    this.border = border;
  }

  public Font getTextFont() {
    return textFont;
  }

  public void setTextFont(Font textFont) {
    this.textFont = textFont;
  }

  public Color getTextColor() {
    return textColor;
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  public float getLineHeight() {
    return lineHeight;
  }

  public void setLineHeight(float lineHeight) {
    this.lineHeight = lineHeight;
  }

  public float getMaxWidth() {
    return maxWidth;
  }

  public void setMaxWidth(float maxWidth) {
    this.maxWidth = maxWidth;
  }

  public int getMaxLine() {
    return maxLine;
  }

  public void setMaxLine(int maxLine) {
    this.maxLine = maxLine;
  }

  public boolean isTrim() {
    return trim;
  }

  public void setTrim(boolean trim) {
    this.trim = trim;
  }

  public boolean isLineIndent() {
    return lineIndent;
  }

  public void setLineIndent(boolean lineIndent) {
    this.lineIndent = lineIndent;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  public int getAlpha() {
    return alpha;
  }

  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  public static void main(String[] args) throws FileNotFoundException, IOException {
    SquareSeal square = new SquareSeal();
    square.setImageWidth(283);
    square.setImageHigth(113);
    square.setText("示例单位专用章", new Font("宋体", Font.BOLD, 25));
    square.setTextColor(new Color(Integer.parseInt("FF0000", 16)));
    square.setBorder(3);
    square.setAngle(-45d);
    // Alpha 2 gives every pixel opacity 204; the -45° angle tilts only the text, not the frame.
    square.setAlpha(2);

    byte[] bs = square.squarePng();
    try (FileOutputStream file = new FileOutputStream(new File("d:/tmp/square.png"))) {
      file.write(bs);
    }
  }
}
