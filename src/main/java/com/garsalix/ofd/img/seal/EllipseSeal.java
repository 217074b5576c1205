/*
 * Draws an elliptical seal on a white RGB image: a red outline, text spaced evenly along an arc of
 * the ellipse, and horizontally centred strings, then encodes the image with ImageIO. The
 * constructor only stores sizes. init() multiplies them by times, creates the image and its
 * Graphics2D and draws the outline, so it has to run before any drawing method, since these use
 * the g2 and the sizes it sets. Arc text is laid out by sampling the ellipse every half degree,
 * summing chord lengths into an arc-length table and giving each character an equal share of that
 * length. save() disposes the graphics, so it comes last.
 */
package com.garsalix.ofd.img.seal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 椭圆印章<br>
 */
public class EllipseSeal {
  /**
   * Serves both as the default font size and as the smallest size init accepts.
   */
  private static final int FONT_MIN_SIZE = 26;
  /**
   * Multiplier init applies to width, height and border; with the default 2, a 113 by 42 seal
   * becomes a 226 by 84 image.
   */
  private int times = 2;
  /**
   * Horizontal scale for arc glyphs; 0.7 draws each character at 70% of its normal width.
   */
  private double scalex = 0.7f;
  private int width;
  private int height;
  private Font textFont;
  private int borderWidth;

  private BufferedImage bufferedImage;
  private Graphics2D g2;

  public EllipseSeal(int width, int height, int borderWidth) {
    this.width = width;
    this.height = height;
    this.borderWidth = borderWidth;
  }

  public Font getTextFont() {
    return textFont;
  }

  public void setTextFont(Font textFont) {
    this.textFont = textFont;
  }

  public double getScalex() {
    return scalex;
  }

  public void setScalex(double scalex) {
    this.scalex = scalex;
  }

  public int getTimes() {
    return times;
  }

  public void setTimes(int times) {
    this.times = times;
  }

  public void init() {
    width = width * times;
    height = height * times;
    borderWidth = borderWidth * times;

    if (textFont == null) {
      textFont = new Font("宋体", Font.BOLD, FONT_MIN_SIZE);
    }

    // Runs after the default font is filled in, so a null font passes while a 20-point font
    // throws.
    if (FONT_MIN_SIZE > textFont.getSize()) {
      throw new IllegalArgumentException("文本大小不能小于" + FONT_MIN_SIZE);
    }

    // This image type has no alpha channel, hence the explicit white fill before the red outline.
    bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    g2 = (Graphics2D) bufferedImage.getGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    g2.setColor(Color.white);

    g2.fillRect(0, 0, width, height);
    g2.setColor(Color.red);
    g2.setStroke(new BasicStroke(borderWidth));
    // The stroke is centred on the outline, so the ellipse is inset by half the border to stay
    // inside the image. Width 226 and border 6 give dis 3 and w 220.
    int dis = borderWidth / 2;
    int w = width - 2 * dis;
    int h = height - 2 * dis;
    Ellipse2D ellipse = new Ellipse2D.Float(dis, dis, w, h);
    g2.draw(ellipse);
  }

  public void drawEllipseText(int totalArcAng, float minRat, String text) {
    Point center = new Point(width / 2, height / 2);
    // The radii shrink by the font size so glyphs placed inward of the curve stay inside the
    // outline; a 226-wide image with a 26-point font gives radiusX 113 - 26 = 87.
    int radiusX = (width / 2) - textFont.getSize();
    int radiusY = (height / 2) - textFont.getSize();
    drawEllipseText(g2, textFont, center, radiusX, radiusY, totalArcAng, minRat, true, text);
  }

  public void drawCenter(String text, Font font) {
    float x = width / 2f;
    float y = height / 2f;
    drawString(text, font, x, y);
  }

  /**
   * The percentages are fractions of the scaled image, so 0.5 and 0.75 on 226 by 84 give the point
   * (113, 63).
   */
  public void drawText(String text, Font font, float percentx, float percenty) {
    float x = width * percentx;
    float y = height * percenty;
    drawString(text, font, x, y);
  }

  /**
   * 
   * @param text
   * @param font
   * @param x    中心位置
   * @param y    中心位置
   */
  public void drawString(String text, Font font, float x, float y) {
    g2.setFont(font);
    FontMetrics fontMetrics = g2.getFontMetrics();

    int stringWidth = fontMetrics.stringWidth(text);
    int ascent = fontMetrics.getAscent();
    int leading = fontMetrics.getLeading();

    // Half the string width is taken off so x is the middle; adding half the ascent and removing
    // the leading puts the baseline so y falls near the text's vertical middle.
    g2.drawString(text, (x - stringWidth / 2f), y + ascent / 2f - leading);
  }

  /**
   * The caller owns and closes the stream, as main does with try-with-resources.
   */
  public void save(String formatName, OutputStream out) throws IOException {
    g2.dispose();
    ImageIO.write(bufferedImage, formatName, out);
  }

  /**
   * With y growing downward, -90° is the top of the ellipse and 90° the bottom, so a 120° top arc
   * runs from -150° to -30°.
   */
  private void drawEllipseText(Graphics2D g2, Font font, Point center, int radiusX, int radiusY, int totalArcAng,
      float minRat, boolean top, String text) {
    // 起始角度
    double startAng = top ? -90f - (float) totalArcAng / 2f : 90f - (float) totalArcAng / 2f;

    double r, x0, y0, lastY, lastX;
    int index;

    int count = text.length();

    // 每个角度0.5°
    double step = 0.5d;
    // The samples include both ends: 120° gives 240 steps plus 1, so 241 entries; an arc of 0
    // leaves a single entry and a total length of 0.
    int alCount = (int) Math.ceil(totalArcAng / step) + 1;
    double[] angArr = new double[alCount];
    double[] arcLenArr = new double[alCount];

    int num = 0;
    double accArcLen = 0d;

    // 起始角度
    r = (startAng * Math.PI / 180);
    // The angle is the ellipse's parameter, not a polar angle, so equal angle steps do not give
    // equal distances along the curve; hence the length table.
    x0 = radiusX * Math.cos(r) + center.getX();
    y0 = radiusY * Math.sin(r) + center.getY();

    angArr[num] = startAng;
    arcLenArr[num] = accArcLen;
    num++;

    lastX = x0;
    lastY = y0;

    double i = startAng;
    i += step;

    // 平均弧长
    double arcPer, arcL, ang;
    while (num < alCount) {
      r = (i * Math.PI / 180);
      x0 = radiusX * Math.cos(r) + center.getX();
      y0 = radiusY * Math.sin(r) + center.getY();

      // The chord between neighbouring samples stands in for the arc, so arcLenArr never decreases
      // and pairs each sampled angle with its distance from the start.
      accArcLen += Math.sqrt((lastX - x0) * (lastX - x0) + (lastY - y0) * (lastY - y0));

      angArr[num] = i;
      arcLenArr[num] = accArcLen;

      lastX = x0;
      lastY = y0;
      num++;

      i += step;
    }

    g2.setFont(font);
    double x, y;
    double qxang, fxang;// 曲线切线角;法线角
    int w, h, p;
    AffineTransform transform = AffineTransform.getScaleInstance(scalex, 1);
    Font f1 = font.deriveFont(transform);

    arcPer = accArcLen / (float) count;
    // Character k is centred at length k * arcPer + arcPer / 2: with a share of 50, the first sits
    // at 25 and the second at 75.
    for (int k = 0; k < count; k++) {
      // 截取
      index = top ? k : text.length() - 1 - k;
      // The bottom arc is sampled from right to left, so its characters are taken in reverse to
      // keep the text reading left to right.
      String c = text.substring(index, index + 1);

      // 字符所占长度
      arcL = (float) k * arcPer + arcPer / 2f;

      ang = startAng;
      for (p = 0; p < arcLenArr.length - 1; p++) {
        if (arcLenArr[p] <= arcL && arcL <= arcLenArr[p + 1]) {
          // Snaps to the nearer sampled angle. If no interval matches, ang stays at the start angle.
          ang = (arcL >= (arcLenArr[p] + arcLenArr[p + 1]) / 2f) ? angArr[p + 1] : angArr[p];
          break;
        }
      }

      // The tangent qxang is the direction of the derivative of (radiusX cos r, radiusY sin r); at
      // the top point it is 0, so the normal angle is π/2, pointing down toward the centre in
      // screen coordinates.
      r = (ang * Math.PI / 180);
      // 字符对应椭圆上的点
      x = radiusX * (float) Math.cos(r) + center.getX();
      y = radiusY * (float) Math.sin(r) + center.getY();
      // 切线方向与法线方向
      qxang = Math.atan2(radiusY * Math.cos(r), -radiusX * Math.sin(r));
      fxang = qxang + Math.PI / 2;

      // This scaled font serves only for measuring, so the widths match the narrowed glyphs drawn
      // below.
      g2.setFont(f1);
      
      FontMetrics fontMetrics = g2.getFontMetrics();

      int ascent = fontMetrics.getAscent();
      int leading = fontMetrics.getLeading();

      // 宽度 高度
      w = fontMetrics.stringWidth(c);
      h = ascent - leading;

      if (top) {
        // 沿法线向外偏移
        x = x + h * minRat * Math.cos(fxang);
        y = y + h * minRat * Math.sin(fxang);

        // 字中心向左
        x = x + (-w / 2f) * Math.cos(qxang);
        y = y + (-w / 2f) * Math.sin(qxang);
      } else {
        // 沿法线向外偏移
        x = x + (h * minRat + h) * Math.cos(fxang);
        y = y + (h * minRat + h) * Math.sin(fxang);

        // 字中心向右
        x = x + (w / 2f) * Math.cos(qxang);
        y = y + (w / 2f) * Math.sin(qxang);
      }

      // 绕字中心旋转
      if (top) {
        // Removing a quarter turn gives back the tangent angle, so each glyph's baseline follows
        // the curve and stands upright at the top.
        fxang = fxang - Math.PI / 2;
        AffineTransform transform1 = AffineTransform.getRotateInstance(fxang);
        // 字体宽度相关
        transform1.scale(scalex, 1);
        Font f2 = font.deriveFont(transform1);

        g2.setFont(f2);
        g2.drawString(c, (float) x, (float) y);
      } else {
        // Here the angle becomes the tangent plus π; at the bottom point the tangent is π, so the
        // glyph turns a full circle and stays upright.
        fxang = fxang + Math.PI / 2;
        AffineTransform transform1 = AffineTransform.getRotateInstance(fxang);
        // 字体宽度相关
        transform1.scale(scalex, 1);
        Font f2 = font.deriveFont(transform1);

        g2.setFont(f2);
        g2.drawString(c, (float) x, (float) (y + 3 * h / 2));
      }
    }
  }
  
  public static void main(String[] args) throws FileNotFoundException, IOException {
    // A 113 by 42 seal with a 3-pixel border becomes 226 by 84 with a 6-pixel border after init.
    EllipseSeal ellipse = new EllipseSeal(113, 42, 3);
    ellipse.setTextFont(new Font("宋体", Font.BOLD, FONT_MIN_SIZE));
    ellipse.init();
    ellipse.drawEllipseText(0, 0, "万先万");

    try (FileOutputStream out = new FileOutputStream(new File("d:/tmp/ellipse.png"))) {
      ellipse.save("png", out);
    }
  }
}
