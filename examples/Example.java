/*
 * Converts the image files named on the command line into one OFD in the system temp directory,
 * prints its page count and first-page size, then queues a text watermark and runs it. A
 * KGLicenseException from doExecute is reported rather than thrown.
 */
import com.garsalix.exception.KGLicenseException;
import com.garsalix.ofd.GarsaLixHummer;
import com.garsalix.ofd.executes.OfdImageToOfd;
import com.garsalix.ofd.executes.OfdWatermark;
import com.garsalix.ofd.executes.entity.PageSize;

import java.io.File;
import java.util.Arrays;

/**
 * 示例：把命令行给出的图片转为OFD，打印页数和第一页尺寸，再通过doExecute加文字水印。
 * 用法见README。
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		OfdImageToOfd imageToOfd = new OfdImageToOfd();
		imageToOfd.setUrl(dir.getPath());
		imageToOfd.setFilename("example");
		imageToOfd.setImageurl(Arrays.asList(args));
		imageToOfd.createOfd();
		// This path is rebuilt from the same directory and base name given to setUrl and
		// setFilename, so the three must stay in step.
		File ofd = new File(dir, "example.ofd");
		System.out.println("OFD: " + ofd);

		GarsaLixHummer hummer = GarsaLixHummer.createInstance(ofd.getPath(), null);
		PageSize size = hummer.getGarsaLixHummerUtils().getPageSize(1);
		System.out.println("页数: " + hummer.getPageOfNumber());
		System.out.println("第一页尺寸: " + size.getWidth() + " x " + size.getHeight() + " mm");

		OfdWatermark watermark = new OfdWatermark();
		watermark.setText("样本");
		hummer.addExecute(watermark);
		// Only the licence failure is caught here; any other exception from doExecute leaves main
		// through its throws clause.
		try {
			hummer.doExecute();
			System.out.println("已添加水印");
		} catch (KGLicenseException e) {
			System.out.println("未授权: " + e.getMessage());
		}
	}
}
