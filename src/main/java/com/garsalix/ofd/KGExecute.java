/*
 * Base for processing steps run by GarsaLixHummer: before, doExecute and after are called in that
 * order, and subclasses implement execute for the resolved page numbers. The pages come either
 * from a single number, where 0 means every page of the archive, or from an explicit list set by
 * an int array or a range expression. doExecute resolves them after a license check on the
 * concrete class.
 */
package com.garsalix.ofd;

import com.garsalix.authorization.KGLicense;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;

/**
 * 功能抽象类
 */
public abstract class KGExecute {

  private static final int PAGEN_TYPE_DEFAULT = -1;
  private static final int PAGEN_TYPE_ARRAY = 1;

  /**
   * Decides in doExecute whether pagens is rebuilt from pagen or used exactly as a setter left it.
   */
  private int pagenType = PAGEN_TYPE_DEFAULT;// 数组默认
  /**
   * 0 by default, which doExecute turns into every page.
   */
  private int pagen;
  protected int[] pagens;// 要处理的页码
  protected boolean multiUserSign;

  /**
   * 执行核心方法
   *
   * @param pagens
   * @param zipFile
   * @throws DocumentException
   * @throws IOException
   */
  protected abstract void execute(int[] pagens, ZipFile zipFile)
      throws DocumentException, IOException, ZipException;

  /**
   * 执行之前调用
   *
   * @throws IOException
   */
  protected void before() throws IOException {
  }

  /**
   * 执行之后调用
   *
   * @throws DocumentException
   */
  protected void after() throws DocumentException {
  }

  protected void doExecute(ZipFile zipFile, boolean multiUserSign)
      throws ZipException, DocumentException, IOException {
    this.multiUserSign = multiUserSign;
    Class<?> clazz = this.getClass();
    String clazzName = clazz.getName();
    // Runs with the subclass's class name before any page work or execute call.
    KGLicense.authorization(clazzName, "doExecute");
    if (pagenType == PAGEN_TYPE_DEFAULT) {
      // Example: a 4-page archive gives pagens [1, 2, 3, 4], while pagen 3 gives [3].
      if (pagen == 0) {// 默认全部页数
        int totalPage = GarsaLixUtils.getTotalPage(zipFile);
        pagens = new int[totalPage];
        for (int i = 0; i < pagens.length; i++) {
          pagens[i] = i + 1;
        }
      } else {// 指定页
        pagens = new int[]{pagen};
      }
    }
    execute(pagens, zipFile);
  }

  /**
   * 设置要拾取的页数
   *
   * @param pagen
   */
  public void setPagen(int pagen) {
    pagenType = PAGEN_TYPE_DEFAULT;
    this.pagen = pagen;
  }

  /**
   * 设置要拾取的页数
   *
   * @param pagens
   */
  public void setPagen(int[] pagens) {
    pagenType = PAGEN_TYPE_ARRAY;
    if (pagens == null || pagens.length == 0) {
      throw new IllegalArgumentException(
          "pagens的参数异常，为" + Arrays.toString(pagens));
    }
    // Sorts the caller's array in place and keeps a reference to it, so later changes by the
    // caller alter the pages processed.
    Arrays.sort(pagens);
    this.pagens = pagens;
  }

  /**
   * 设置要拾取的页数
   *
   * @param pagenExp 格式：1,3-5,8-10,16
   */
  public void setPagen(String pagenExp) {
    // The mode switches before validation, so a rejected expression still leaves array mode with
    // the previous pagens.
    pagenType = PAGEN_TYPE_ARRAY;
    if (pagenExp == null) {
      throw new IllegalArgumentException("pagenExp参数异常，为null");
    }
    Pattern pattern = Pattern
        .compile("[[\\d\\-\\d,]*[\\d,]*[\\d\\-\\d,]*[\\d,]*]*[\\d\\-\\d]*[\\d]+");
    Matcher matcher = pattern.matcher(pagenExp);
    // matches() needs the whole string to fit the pattern, which requires a trailing digit.
    if (!matcher.matches()) {
      throw new IllegalArgumentException("设置页码表达式不正确：" + pagenExp);
    }
    List<Integer> list = new ArrayList<Integer>();
    String[] parts = pagenExp.split(",");
    for (String sub : parts) {
      int index = -1;
      if ((index = sub.indexOf('-')) == -1) {
        int page = Integer.parseInt(sub);
        list.add(page);
      } else {
        int start = Integer.parseInt(sub.substring(0, index));
        int end = Integer.parseInt(sub.substring(index + 1));
        // Reversed ranges are swapped: "5-3" adds 3, 4, 5. Duplicates are kept, so "2,1-3" yields
        // [1, 2, 2, 3] after sorting.
        if (start > end) {
          int tmp = start;
          start = end;
          end = tmp;
        }
        for (int i = start; i <= end; i++) {
          list.add(i);
        }
      }

    }
    // Example: "1,3-5,8-10,16" becomes [1, 3, 4, 5, 8, 9, 10, 16].
    pagens = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      pagens[i] = list.get(i);
    }
    // 升序
    Arrays.sort(pagens);
  }
}
