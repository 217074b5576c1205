/*
 * Builds an OFD package from image files on disk. createOfd drives the work. It writes OFD.xml,
 * then loads each image, re-encodes it and reads its DPI, and saves it as Doc_0/Res/image_i.ext
 * with a matching Page_i folder. It then writes DocumentRes.xml, one Content.xml per page and
 * Document.xml, zips the working folder into url/filename.ofd and deletes that folder. The shared
 * maxID counter hands out IDs in the order things are written: media first, then a layer and an
 * image object for each page, then the pages, and its final value becomes MaxUnitID. Changing the
 * order of the create steps would change the numbering that the ResourceID values depend on.
 */
package com.garsalix.ofd.executes;

import com.garsalix.exception.BizOfdException;
import com.garsalix.ofd.utils.FileUtil;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class OfdImageToOfd{
    /**
     *保存图片路径的名称
     */
    private List<String> imageurl;
    /**
     *保存图片的二进制流
     */
    private List<byte[]> imagebyte;
    /**
     *保存图片分辨率
     */
    private List<Integer> dpilist;
    /**
     *ofd 生成的路径
     */
    private String url;
    /**
     *ofd 生成的文件名
     */
    private String filename;
    /**
     *起始最大id
     */
    private int maxID = 1;

    /**
     * Filled by loadimage from imageurl; the entry at index i is written out as image_i.
     */
    public List<byte[]> getImagebyte() {
        return imagebyte;
    }

    public void setImagebyte(List<byte[]> imagebyte) {
        this.imagebyte = imagebyte;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public List<String> getImageurl() {
        return imageurl;
    }

    /**
     * Each entry is a path whose extension must be an ImageIO format name, because loadimage uses
     * it to re-encode the image.
     */
    public void setImageurl(List<String> imageurl) {
        this.imageurl = imageurl;
    }

    /**
     * Kept in step with imagebyte by index. An entry is 96 when the file has no physical DPI or
     * when its extension is "bmp".
     */
    public List<Integer> getDpilist() {
        return dpilist;
    }

    public void setDpilist(List<Integer> dpilist) {
        this.dpilist = dpilist;
    }

    /**
     * Needs url, filename and imageurl set first; an empty imageurl list is rejected. maxID
     * starts again at 1 on each call, so media IDs run 1..n as the ResourceIDs expect.
     */
    public void createOfd() throws IOException, ZipException, ImageReadException {
        // A null list throws a NullPointerException here, before the empty check runs.
        if (getImageurl().size()==0) {
            throw new BizOfdException("图片数据为空，请传入图片数据！");
        }
        maxID = 1;
        //创建文件
        createStructure();
        //生成压缩包
        getOfdFile();
        //删除文件
        FileUtil.deleteFolder(getUrl() + "/" + getFilename());
    }
    /**
     * 创建文件节点
     * **/
    private void createStructure() throws IOException, ImageReadException {
        // mkdirs creates the working folder url/filename together with Doc_0 and Res.
        File file=new File(getUrl() + "/" + getFilename()+"/Doc_0/Res");
        file.mkdirs();
        //OFD.xml
        createOfdxml();
        //Res 放入图片
        loadimage();
        // Index i names both the file image_i.ext and the folder Page_i, so image i ends up on
        // page i.
        for (int i = 0; i < imagebyte.size(); i++) {
            byte[] image = imagebyte.get(i);
            // The format comes from the image bytes, not from the source extension. For example,
            // an input named scan.jpeg is written as image_0.jpg.
            String format=getImageType(image);
            if (format == null || format.length() == 0) {
                throw new IllegalArgumentException("图片解析出错，不支持解析GIF,JPG,PNG,BMP以外的图片格式！");
            }
            String img="image_"+i+"."+format;
            //输出成文件
           byte2image(image,getUrl() + "/" + getFilename()+"/Doc_0/Res/"+img);
           file=new File(getUrl() + "/" + getFilename()+"/Doc_0/Pages/Page_"+i);
           file.mkdirs();
        }
        //DocumentRes.xml
        createDocumentResxml();
        //Content.xml
        createContentxml();
        //Document.xml
        createDocument();
    }
    /**
     * 加载图片信息
     * imageurl:传入的图片路径
     * imagebyte:保存到list集合
     * dpilist:列表图片的dpi
     * **/
    private void loadimage () throws IOException, ImageReadException {
        ByteArrayOutputStream outStream = null;
        List<byte[]> list = new ArrayList<byte[]>();
        List<Integer> listdpi = new ArrayList<Integer>();
        for (int i = 0; i < imageurl.size(); i++) {
            //1.读取图片
            String format = imageurl.get(i).substring(imageurl.get(i).lastIndexOf(".") + 1);
            // Each source file is read twice: here to decode and re-encode it, and again below so
            // Sanselan can read its DPI.
            BufferedImage image = ImageIO.read(new File(imageurl.get(i)));
            //图片转byte[]
            outStream = new ByteArrayOutputStream();
            // The format name is the path's extension, e.g. "scan.jpeg" gives "jpeg", so the
            // extension must be a name ImageIO can write. The image is re-encoded, not copied
            // byte for byte.
            ImageIO.write(image, format, outStream);
            //放到集合中
            byte[]bs=outStream.toByteArray();
            list.add(bs);
            outStream.close();
            //2.读取图片的分辨率
            File picture = new File(imageurl.get(i));
            ImageInfo imageInfo = Sanselan.getImageInfo(picture);
            // Sanselan reports -1 when the file has no physical DPI, and 96 is used in that case.
            // The height DPI also serves as the width DPI when the page size is computed.
            int dpi = imageInfo.getPhysicalHeightDpi() == -1 ? 96: imageInfo.getPhysicalHeightDpi();
            // The check is case-sensitive, so a ".BMP" extension keeps the DPI that Sanselan
            // reported.
            if (format.equals("bmp")) {
                dpi = 96;
            }
            listdpi.add(dpi);
        }
        // Replaces any lists left over from an earlier call.
        setImagebyte(list);
        setDpilist(listdpi);
    }

    /**
     * 创建Document
     * **/
    private void createDocument () throws IOException {
        try {
            File file=new File(getUrl() + "/" + getFilename()+"/Doc_0/Document.xml");
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("ofd:Document");
            root.addNamespace("ofd", "http://www.ofdspec.org");
            Element pages=root.addElement("ofd:Pages");
            // Page IDs follow the media, layer and image object IDs, and each BaseLoc is relative
            // to Doc_0.
            for (int i = 0; i <imagebyte.size() ; i++) {
                pages.addElement("ofd:Page").addAttribute("ID",maxID+"").addAttribute("BaseLoc","Pages/Page_"+i+"/Content.xml");
                maxID ++;
            }
            Element commonData=root.addElement("ofd:CommonData");
            commonData.addElement("ofd:DocumentRes").addText("DocumentRes.xml");
            // MaxUnitID is maxID after its last increment, one more than the last ID given out.
            // With 2 images the media take 1 and 2, the pages' layers and objects take 3 to 6, the
            // pages take 7 and 8, and MaxUnitID is 9.
            commonData.addElement("ofd:MaxUnitID").addText(maxID+"");
            Element pageArea=commonData.addElement("ofd:PageArea");
            pageArea.addElement("ofd:PhysicalBox").addText("0 0 210 297");
            OutputFormat format = new OutputFormat();
            format.setIndentSize(2);
            format.setNewlines(true);
            format.setTrimText(true);
            format.setPadText(true);
            format.setNewLineAfterDeclaration(true);
            FileOutputStream outputStream = new FileOutputStream(file);
            XMLWriter writer = new XMLWriter(outputStream,format);
            writer.write(doc);
            outputStream.flush();
            outputStream.close();
        }catch (UnsupportedEncodingException e){
            throw e;
        }catch (FileNotFoundException e){
            throw e;
        }catch (IOException e){
            throw e;
        }
    }
    /**
     * 创建Content集合节点
     * **/
    private void createContentxml() throws IOException, ImageReadException {
        // The files come back in image index order, so position i matches dpilist.get(i) and the
        // folder Page_i.
        List<File> list = getFileSort(getUrl() + "/" + getFilename()+"/Doc_0/Res");
            for (int i = 0; i < list.size(); i++) {
                // A failure on one page is rethrown and stops createOfd.
                try {
                    File filedoc = new File(getUrl() + "/" + getFilename() + "/Doc_0/Pages/Page_" + i + "/Content.xml");
                    File picture = new File(getUrl() + "/" + getFilename()+"/Doc_0/Res/"+list.get(i).getName());
                    int dpi=dpilist.get(i);
                    // 转毫米
                    int width=0;
                    int height=0;
                     //bmp图片用javax.imageio.ImageIO 读取宽高
                     if(list.get(i).getName().indexOf(".bmp")>0) {
                         BufferedImage image = ImageIO.read(picture);
                         // Converts pixels to whole millimetres with 25.4 mm per inch, truncating
                         // the result. For example, 1240 px at 150 dpi gives 1240 / 150 * 25.4 =
                         // 209.97, which becomes 209.
                         width=(int)((float) image.getWidth() / dpi * 25.4);
                         height=(int)((float) image.getHeight() / dpi * 25.4);
                     }else {
                         ImageInfo imageInfo = Sanselan.getImageInfo(picture);
                         width=(int)((float) imageInfo.getWidth() / dpi * 25.4);
                         height=(int)((float) imageInfo.getHeight() / dpi * 25.4);
                     }
                    // The same box is used for all four page areas and for the image boundary.
                    String text = "0 0 " + width + " " + height;
                    Document doc = DocumentHelper.createDocument();
                    Element root = doc.addElement("ofd:Page");
                    root.addNamespace("ofd", "http://www.ofdspec.org");
                    Element area=root.addElement("ofd:Area");
                    area.addElement("ofd:ApplicationBox").addText(text);
                    area.addElement("ofd:ContentBox").addText(text);
                    area.addElement("ofd:BleedBox").addText(text);
                    area.addElement("ofd:PhysicalBox").addText(text);
                    Element content=root.addElement("ofd:Content");
                    //layer
                    Element layer= content.addElement("ofd:Layer").addAttribute("ID",maxID+"").addAttribute("Type","Body");
                    maxID ++;
                   //imageObject
                    layer.addElement("ofd:ImageObject")
                            .addAttribute("ID",maxID+"")
                            .addAttribute("CTM",width +" 0 0 "+height+" 0 0")
                            .addAttribute("Boundary",text)
                            .addAttribute("ResourceID",(i+1)+"");
                    maxID ++;
                    OutputFormat format = new OutputFormat();
                    format.setIndentSize(2);
                    format.setNewlines(true);
                    format.setTrimText(true);
                    format.setPadText(true);
                    format.setNewLineAfterDeclaration(true);
                    FileOutputStream outputStream = new FileOutputStream(filedoc);
                    XMLWriter writer = new XMLWriter(outputStream,format);
                    writer.write(doc);
                    outputStream.flush();
                    outputStream.close();
                }catch (UnsupportedEncodingException e){
                    throw e;
                }catch (FileNotFoundException e){
                    throw e;
                }catch (IOException e){
                    throw e;
                } catch (ImageReadException e) {
                    throw e;
                }

            }

    }
    /**
     * 创建DoucumentRes集合节点
     * **/
    private void createDocumentResxml () throws IOException {
        try {
            File file=new File(getUrl() + "/" + getFilename()+"/Doc_0/DocumentRes.xml");
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("ofd:Res");
            root.addNamespace("ofd", "http://www.ofdspec.org");
            root.addAttribute("BaseLoc","Res");
            Element MultiMedias=root.addElement("ofd:MultiMedias");
            // Media IDs are given out first, starting at 1, in image index order.
            List<File> list =getFileSort(getUrl() + "/" + getFilename()+"/Doc_0/Res") ;
            for (int i = 0; i < list.size(); i++) {
                // The format is the text after the first dot, in upper case, so image_0.jpg gives
                // JPG.
                String format =list.get(i).getName().substring(list.get(i).getName().indexOf(".")+1,list.get(i).getName().length());
                Element MultiMedia= MultiMedias.addElement("ofd:MultiMedia")
                        .addAttribute("ID",maxID+"")
                        .addAttribute("Type","Image")
                        .addAttribute("Format",format.toUpperCase());
                MultiMedia.addElement("ofd:MediaFile").addText(list.get(i).getName());
                maxID ++;
            }
            OutputFormat format = new OutputFormat();
            format.setIndentSize(2);
            format.setNewlines(true);
            format.setTrimText(true);
            format.setPadText(true);
            format.setNewLineAfterDeclaration(true);
            FileOutputStream outputStream = new FileOutputStream(file);
            XMLWriter writer = new XMLWriter(outputStream,format);
            writer.write(doc);
            outputStream.flush();
            outputStream.close();
        }catch (UnsupportedEncodingException e){
            throw e;
        }catch (FileNotFoundException e){
            throw e;
        }catch (IOException e){
            throw e;
        }
    }
    /**
     * 创建Ofd集合节点
     * **/
    private void createOfdxml() throws IOException {
        try {
            File file=new File(getUrl() + "/" + getFilename()+"/OFD.xml");
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("ofd:OFD");
            root.addNamespace("ofd", "http://www.ofdspec.org");
            root.addAttribute("Version","1.0");
            root.addAttribute("DocType","OFD");
            Element docBody=root.addElement("ofd:DocBody");
            Element docInfo=docBody.addElement("ofd:DocInfo");
            docInfo.addElement("ofd:Creator").addText("ExampleCreator");
            docInfo.addElement("ofd:DocID").addText(UUID.randomUUID().toString().replace("-", ""));
            docBody.addElement("ofd:DocRoot").addText("Doc_0/Document.xml");
            OutputFormat format = new OutputFormat();
            format.setIndentSize(2);
            format.setNewlines(true);
            format.setTrimText(true);
            format.setPadText(true);
            format.setNewLineAfterDeclaration(true);
            FileOutputStream outputStream = new FileOutputStream(file);
            XMLWriter writer = new XMLWriter(outputStream,format);
            writer.write(doc);
            outputStream.flush();
            outputStream.close();
        }catch (UnsupportedEncodingException e){
            throw e;
        }catch (FileNotFoundException e){
            throw e;
        }catch (IOException e){
            throw e;
        }
    }
    /**
     * 生成ofd压缩包
     * **/
    private void getOfdFile () throws ZipException {
        // The archive is written next to the working folder as url/filename.ofd.
        ZipFile zipFile = new ZipFile(getUrl()+"/"+getFilename()+".ofd");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        //当前文件夹
        File currentFile = new File(getUrl() + "/" + getFilename());
        // Top-level items are added one at a time, so OFD.xml and Doc_0 sit at the archive root
        // rather than inside a folder named after filename.
        File[] list = currentFile.listFiles();
        //将文件或文件夹逐个添加到zip文件
        for (File f : list) {
            if (f.isDirectory()) {
                zipFile.addFolder(f, parameters);
            } else {
                zipFile.addFile(f, parameters);
            }
        }
    }
    /**
     * 处理图片类型获取后缀
     * @param bs 图片数据
     * **/
    private String getImageType(final byte[] bs) throws IOException {
        String type = null;
        ByteArrayInputStream bais = null;
        MemoryCacheImageInputStream mcis = null;
        try {
            bais = new ByteArrayInputStream(bs);
            mcis = new MemoryCacheImageInputStream(bais);
            // Every reader that matches the bytes is checked and the last one recognised sets the
            // type. If none of the four reader types matches, the result is null and
            // createStructure rejects the image.
            final Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
            while (itr.hasNext()) {
                final ImageReader reader = itr.next();
                if (reader instanceof GIFImageReader) {
                    type = "gif";
                } else if (reader instanceof JPEGImageReader) {
                    type = "jpg";
                } else if (reader instanceof PNGImageReader) {
                    type = "png";
                } else if (reader instanceof BMPImageReader) {
                    type = "bmp";
                }
            }
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (final IOException ex) {
                }
            }
            if (mcis != null) {
                try {
                    mcis.close();
                } catch (final IOException ex) {
                }
            }
        }
        return type;
    }
    /**
     * 将二进制转换成文件
     * @param data 图片数据
     * @param path 存放路径
     */
    public void byte2image(final byte[] data, final String path) throws IOException {
        // If the data is shorter than 3 bytes or the path is empty, the method returns without
        // writing and without an error.
        if (data.length < 3 || path.equals(""))
            return;
        try {
            FileImageOutputStream imageOutput = new FileImageOutputStream(new File(path));
            imageOutput.write(data, 0, data.length);
            imageOutput.close();
        } catch (Exception ex) {
            throw ex;
        }
    }
    /**
     *根据图片名称进行排序
     * @param path 图片存放的路径
     */
    public static List<File> getFileSort(String path) {
        List<File> list = FileUtil.getFiles(path, new ArrayList<File>());
        List<File> newlist=new ArrayList<File>();
        if (list != null && list.size() > 0) {
            File[] newarr = new File[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String filename = list.get(i).getName();
                filename = filename.substring(0, filename.lastIndexOf("."));
                String num = filename.replace("image_", "");
                // The number after "image_" is used as the array position, so image_10 comes after
                // image_2 in numeric order. Every file in the folder must be named
                // image_<n>.<ext>, with n smaller than the file count, or this line throws. An
                // empty folder gives an empty list.
                newarr[Integer.valueOf(num)] = list.get(i);
            }
            newlist= Arrays.asList(newarr);
        }
      return  newlist;

    }
}
