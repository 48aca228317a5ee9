package com.galvilio.keditor.common;

import com.galvilio.keditor.common.cmyk.jpeg.CMYKJPEGImageReader;
import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.TextWaterMarkVo;
import com.galvilio.util.RaonUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * 이미지 처리 Library(ImageApi)
 */
public class ImageApi {
    /**
     * 이미지 파일을 Thumbnail을 생성한다. 
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 썸네일 파일의 말미에 붙을 접미사 (예 : Image.jpg라면 ImageTmp.jpg가 됨) 
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례)
     * @param pDeleteOldFile 원본 파일 삭제 여부 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다.   
     * @throws Exception 처리 중 오류 발생
     */
    public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, 
    		 boolean pDeleteOldFile) throws Exception{
    	// Quality 100 is passed as percent; it becomes 1.0 at the JPEG writer.
    	return makeThumbnail(pSourceFile, pSuffix, pNewWidth, pNewHeight, pDeleteOldFile, 100f);
    }
    
    
    /**
     * 이미지 파일을 Thumbnail을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 썸네일 파일의 말미에 붙을 접미사 (예 : Image.jpg라면 ImageTmp.jpg가 됨) 
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례)
     * @param pDeleteOldFile 원본 파일 삭제 여부 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다. 
     * @throws Exception 처리 중 오류 발생
     */
    public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, 
   		 boolean pDeleteOldFile, float pJpegQuality) throws Exception{
    	return makeThumbnail(pSourceFile, pSuffix, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, false);
    }
    
    /**
     * 이미지 파일을 Thumbnail을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 썸네일 파일의 말미에 붙을 접미사(예 : Image.jpg라면 ImageTmp.jpg)
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례)
     * @param pDeleteOldFile 원본 파일 삭제 여부
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다.  
     * @throws Exception 처리 중 오류 발생
     */
    public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, 
    		 boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing) throws Exception{
    	String strReturnValue = "";
        
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
            try {
            	String strNewFilePathName = "";
            	
            	// With deletion and no suffix the output gets a random UUID name first; writing
            	// straight onto the source while reading it would destroy it, so the temp file is
            	// renamed back afterwards.
            	if(pDeleteOldFile && (pSuffix==null || pSuffix.equals(""))){
                	// A name without a dot does not get here: checkImageFormat refuses an empty
                	// extension.
                	int iPosition = pSourceFile.lastIndexOf(".");
                	strNewFilePathName = pSourceFile.substring(0,iPosition);                	
                	strNewFilePathName += "_" + UUID.randomUUID().toString();
                	strNewFilePathName += pSourceFile.substring(iPosition);
                }else{
                	// A null suffix here (deletion off) is appended as the text "null" by string
                	// concatenation.
                	int iPosition = pSourceFile.lastIndexOf(".");
                	strNewFilePathName = pSourceFile.substring(0,iPosition);
                	strNewFilePathName += pSuffix;
                	strNewFilePathName += pSourceFile.substring(iPosition);
                }
            	
                // 정상 파일인 경우 New Instance 생성
                Dimension dNewSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, false);
                String strFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
                
                // 실제 이미지를 Resize 처리한다.
                if (ImageApi.imageResize(pSourceFile, strNewFilePathName, dNewSize, strFileExt, pJpegQuality, bAntialiasing)) {
                    // The original is removed only after the resize reported success.
                    if (pDeleteOldFile) {
                        // 기존 원본 이미지는 삭제한다. pDeleteOldFile가 true일경우 
                        File file = new File(pSourceFile);
                        file.delete();
                    } 
                    
                    // Same condition as the temp-name branch: the UUID file is moved onto the
                    // original path, which is then returned.
                    if (pDeleteOldFile && RaonUtils.getNullOrEmpty(pSuffix)) {
                        ImageApi.fileMoveEx(strNewFilePathName ,pSourceFile, true);
                        strNewFilePathName = pSourceFile;
                    }
                    
                    strReturnValue = strNewFilePathName;
                }
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
        
        return strReturnValue;
    }
    
    /**
     * 이미지 파일을 Thumbnail을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 이미지 파일명 
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례) 
     * @param pDeleteOldFile 원본 파일 삭제 여부 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다.   
     * @throws Exception 처리 중 오류 발생
     */
    public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, 
      		 boolean pDeleteOldFile) throws Exception{    	
       	return makeThumbnailEX(pSourceFile, pNewFileName, pNewWidth, pNewHeight, pDeleteOldFile, 100f);     
    }
    
    /**
     * 이미지 파일을 Thumbnail을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 이미지 파일명
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례) 
     * @param pDeleteOldFile 원본 파일 삭제 여부
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다. 
     * @throws Exception 처리 중 오류 발생
     */
    public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, 
    		 boolean pDeleteOldFile, float pJpegQuality) throws Exception{
    	return makeThumbnailEX(pSourceFile, pNewFileName, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, false); 
    }
    
    /**
     * 이미지 파일을 Thumbnail을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 이미지 파일명
     * @param pNewWidth 썸네일의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 썸네일의 높이 (0이면 넓이로 비례) 
     * @param pDeleteOldFile 원본 파일 삭제 여부
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @return 새로운 썸네일 이미지의 풀 네임을 리턴한다. 
     * @throws Exception 처리 중 오류 발생
     */    
    public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, 
    		 boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing ) throws Exception{
        String strReturnValue = "";
        String convertFormat = "";
        
        // 역슬래시 두 개로 시작하면 CommonUtils로 변환하고, 그 외에는 역슬래시를 [/]로 치환한다.
        if(pNewFileName.indexOf("\\\\")==0){
        	pNewFileName = CommonUtils.getBackslashReplace(pNewFileName);
        }else{
        	pNewFileName = pNewFileName.replaceAll("\\\\", "/");
        }
        
        // 생성할 파일명 및 경로에 대해서 conver시 자동으로 생성되는 경로를 만들어 준다. 실제 경로가 제대로 존재하는지 체크한다.
        String strNewPath = pNewFileName.substring(0,Math.max(pNewFileName.lastIndexOf("/"), 0));
        File fNewPath = new File(strNewPath);
        if( !fNewPath.exists() ){
        	// Missing target folders are created before the image checks, so they may be left
        	// behind even when the source format is rejected.
        	fNewPath.mkdirs();
        }
        	
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
        	// The output format follows the new file's extension, so this method can also convert
        	// formats.
        	convertFormat = ImageApi.getFileExtension(pNewFileName).replaceAll("\\.", "").toLowerCase();
            try {
                // 정상 파일인 경우 New Instance 생성
                Dimension newSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, true);

                // 실제 이미지를 Resize 처리한다.
                if (ImageApi.imageResize(pSourceFile, pNewFileName, newSize, convertFormat, pJpegQuality, bAntialiasing)) {
                    if (pDeleteOldFile) {
                        // 기존 원본 이미지는 삭제한다.
                        File file = new File(pSourceFile);
                        file.delete();
                    }
                    strReturnValue = pNewFileName;
                }
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
        
        return strReturnValue;
    }
      
    /**
     * 원본 이미지의 파일 포맷을 신규 이미지의 파일포맷으로 변환한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 신규 이미지 파일명에 붙을 접미사
     * @param pNewFormat 신규 이미지 파일의 포맷(bmp, gif, jpg, png, tif)
     * @param pSkipSameFormat 원본과 신규 이미지 포맷이 같은경우 스킵 유/무
     * @param pDeleteOldFile 원본 파일 삭제 유/무 (접미사를 붙이지 않는 경우 덮어쓰기 처리]
     * @return 신규 이미지의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */
    public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, 
    		boolean pSkipSameFormat, boolean pDeleteOldFile) throws Exception{
    	return convertImageFormat(pSourceFile, pSuffix, pNewFormat, pSkipSameFormat, pDeleteOldFile, 100f);
    }
    
    /**
     * 원본 이미지의 파일 포맷을 신규 이미지의 파일포맷으로 변환한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 신규 이미지 파일명에 붙을 접미사
     * @param pNewFormat 신규 이미지 파일의 포맷(bmp, gif, jpg, png, tif)
     * @param pSkipSameFormat 원본과 신규 이미지 포맷이 같은경우 스킵 유/무
     * @param pDeleteOldFile 원본 파일 삭제 유/무 (접미사를 붙이지 않는 경우 덮어쓰기 처리]
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @return 신규 이미지의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, 
    		boolean pSkipSameFormat, boolean pDeleteOldFile, float pJpegQuality) throws Exception{    	
    	return convertImageFormat(pSourceFile, pSuffix, pNewFormat, pSkipSameFormat, pDeleteOldFile, pJpegQuality, false);
    }
    
    /**
     * 원본 이미지의 파일 포맷을 신규 이미지의 파일포맷으로 변환한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 신규 이미지 파일명에 붙을 접미사
     * @param pNewFormat 신규 이미지 파일의 포맷(bmp, gif, jpg, png, tif)
     * @param pSkipSameFormat 원본과 신규 이미지 포맷이 같은경우 스킵 유/무
     * @param pDeleteOldFile 원본 파일 삭제 유/무 (접미사를 붙이지 않는 경우 덮어쓰기 처리]
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @return 신규 이미지의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, 
    		boolean pSkipSameFormat, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing) throws Exception{
    	String strReturnValue = "";
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
            try {
            pNewFormat = pNewFormat.toLowerCase();
            String orgFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
            String newFilePathName = "";
            
            // Skips work only when skipping is requested and formats already match, in which case
            // the source path itself is returned.
            if (!pSkipSameFormat || ! orgFileExt.equals(pNewFormat)) {  
            	if(pDeleteOldFile && RaonUtils.getNullOrEmpty(pSuffix)){
                	int iPosition = pSourceFile.lastIndexOf(".");
                	newFilePathName = pSourceFile.substring(0,iPosition);
                	newFilePathName += "_" + UUID.randomUUID().toString();
                	newFilePathName += "."+pNewFormat;
                }else{
                	int iPosition = pSourceFile.lastIndexOf(".");
                	newFilePathName = pSourceFile.substring(0,iPosition);
                	newFilePathName += pSuffix;
                	newFilePathName += "."+pNewFormat;
                }
                        
                // Zero width and height keep the original dimensions, so only the encoding
                // changes.
                Dimension dNewSize = ImageApi.getImageNewSize(pSourceFile,0,0,false);
                if (ImageApi.imageResize(pSourceFile, newFilePathName, dNewSize, pNewFormat, pJpegQuality, bAntialiasing)) {
                    if (pDeleteOldFile) {
                        // 기존 원본 이미지는 삭제한다.
                        File file = new File(pSourceFile);
                        file.delete();
                    }
                    
                    // The converted file takes the original's name with the new format's extension.
                    if (pDeleteOldFile && RaonUtils.getNullOrEmpty(pSuffix)) {
                        String strMovedFilePathName = pSourceFile.substring(0, pSourceFile.lastIndexOf(".")) + "." + pNewFormat;
                        ImageApi.fileMoveEx(newFilePathName ,strMovedFilePathName, true);
                        newFilePathName = strMovedFilePathName;
                    }
                    strReturnValue = newFilePathName;
                }
            } else {
                strReturnValue = pSourceFile;
            }
        } catch (Exception ex) {
            throw new Exception(ex.toString());
           }
        }
        return strReturnValue;
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewWidth 이미지의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 이미지의 높이 (0이면 넓이로 비례) 
     * @throws java.lang.Exception
     */
    public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight) throws Exception{
    	convertImageSize(pSourceFile, pNewWidth, pNewHeight,100f);    	
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewWidth 이미지의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 이미지의 높이 (0이면 넓이로 비례) 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @throws java.lang.Exception
     */    
    public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight, float pJpegQuality) throws Exception{
    	convertImageSize(pSourceFile, pNewWidth, pNewHeight,pJpegQuality, false);
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewWidth 이미지의 넓이 (0이면 높이로 비례) 
     * @param pNewHeight 이미지의 높이 (0이면 넓이로 비례) 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @throws java.lang.Exception
     */     
    public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight, float pJpegQuality, boolean bAntialiasing) throws Exception{
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
            try {
                
                String strNewFilePathName = "";
            	// The resized image is written to a UUID-named sibling, then replaces the
            	// original, because the file cannot be written while it is being read.
            	int iPosition = pSourceFile.lastIndexOf(".");
            	strNewFilePathName = pSourceFile.substring(0,iPosition);
            	strNewFilePathName += "_" + UUID.randomUUID().toString();
            	strNewFilePathName += pSourceFile.substring(iPosition);
            	
                String convertFormat = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
                Dimension newSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, true);
                if (ImageApi.imageResize(pSourceFile, strNewFilePathName, newSize, convertFormat, pJpegQuality, bAntialiasing)) {
                    
                    // Deleting first lets the rename in fileMoveEx succeed on platforms where
                    // renameTo will not overwrite an existing file.
                    new File(pSourceFile).delete();
                    ImageApi.fileMoveEx(strNewFilePathName ,pSourceFile, true);
                } 
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pPercent 이미지의 사이즈를 리사이즈할 퍼센트 
     * @throws java.lang.Exception
     */    
    public static void convertImageSizeByPercent(String pSourceFile, float pPercent) throws Exception{
    	convertImageSizeByPercent(pSourceFile, pPercent, 100f, false);
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pPercent 이미지의 사이즈를 리사이즈할 퍼센트 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @throws java.lang.Exception
     */     
    public static void convertImageSizeByPercent(String pSourceFile, float pPercent, float pJpegQuality) throws Exception{
    	convertImageSizeByPercent(pSourceFile, pPercent, pJpegQuality, false);
    }
    
    /**
     * 이미지 파일의 사이즈를 조정하여 신규 파일을 생성한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pPercent 이미지의 사이즈를 리사이즈할 퍼센트 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @throws java.lang.Exception
     */      
    public static void convertImageSizeByPercent(String pSourceFile, float pPercent, float pJpegQuality, boolean bAntialiasing) throws Exception{
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
            try {
                String newFilePathName = "";
            	int iPosition = pSourceFile.lastIndexOf(".");
            	newFilePathName = pSourceFile.substring(0,iPosition);
            	newFilePathName += "_" + UUID.randomUUID().toString();
            	newFilePathName += pSourceFile.substring(iPosition);
            	
                String convertFormat = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
                Dimension newSize = ImageApi.getImageSizeByPercent(pSourceFile, pPercent);
                if (ImageApi.imageResize(pSourceFile, newFilePathName, newSize, convertFormat, pJpegQuality, bAntialiasing)) {
                	new File(pSourceFile).delete();
                    ImageApi.fileMoveEx(newFilePathName ,pSourceFile, true);
                }  
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
    }
    
    /**
     * 이미지를 회전(0,90,180,270,360)
     * 
     * @param pSourceFile 원본 파일
     * @param pAngle 이미지 회전 각도
     * @throws java.lang.Exception
     */
    public static void rotate(String pSourceFile, int pAngle) throws Exception {
    	rotate(pSourceFile, pAngle, 100f);
    }
    
    /**
     * 이미지를 회전(0,90,180,270,360)
     * 
     * @param pSourceFile 원본 파일
     * @param pAngle 이미지 회전 각도
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @throws java.lang.Exception
     */    
    public static void rotate(String pSourceFile, int pAngle, float pJpegQuality) throws Exception {
    	
    	String strOrgFileExt = ImageApi.getFileExtension(pSourceFile);
    	if (ImageApi.checkImageFormat(strOrgFileExt)) {
	    	FileOutputStream fos = null;
			BufferedOutputStream bos = null;
    		
	        try {
	        	
	        	BufferedImage image = null;
	        	// ImageIO fails on some JPEGs (for example CMYK ones); for ".jpg" names the CMYK
	        	// reader is tried instead. Other extensions leave image null.
	        	try{
	        		image = ImageIO.read(new File(pSourceFile));	
	            }catch(Exception ex){
	            	if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg")){
	            		ImageInputStream input = ImageIO.createImageInputStream(new File(pSourceFile));
	        	        image = CMYKJPEGImageReader.read(input, true);
	        	        input.close();
	            	}
	            }
	            
	            // A null image here means the file could not be decoded, not only that it is
	            // missing.
	            if(image == null){
	            	throw new Exception("["+pSourceFile+"] File Not Found");
	            }
	        	
	            int iWidth = image.getWidth();
	           	int iHeight = image.getHeight();
	           	// A custom type, as some PNGs decode, is rejected by the BufferedImage
	           	// constructor, so ARGB is used then, as in imageResize.
	           	int iImageType = (image.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : image.getType();
	           	
				// 이미지를 회전시키기 위해 이미지의 픽셀 정보를 N번 회전시킨 결과를 저장할 BufferedImage를 생성한다.
	           	BufferedImage bfimg = null;

				// Only 0, 90, 180, 270 and 360 are handled; any other angle leaves bfimg null and
				// the loop below throws a NullPointerException.
				switch(pAngle) {
				case 0:
					bfimg =  new BufferedImage(iWidth, iHeight, iImageType);
					break;
				case 90:
					// Quarter turns swap width and height.
					bfimg =  new BufferedImage(iHeight, iWidth, iImageType);
					break;
				case 180:
					bfimg =  new BufferedImage(iWidth, iHeight, iImageType);
					break;
				case 270:
					bfimg =  new BufferedImage(iHeight, iWidth, iImageType);
					break;
				case 360:
					bfimg = new BufferedImage(iWidth, iHeight, iImageType);
					break;
				}
				// 만들어진 BufferedImage에 계산된 픽셀 정보 값을 넣는다.
				for(int x = 0; x < iWidth; x++) {
					for(int y = 0; y < iHeight; y++) {
			  			switch(pAngle) {
			  			case 0:
			  				bfimg.setRGB(x, y, image.getRGB(x, y));
			  				break;
			  			case 90:
			  				// 90 degrees: source (x,y) lands at (y, W-1-x). For W=4, pixel (0,0)
			  				// goes to (0,3).
			  				bfimg.setRGB(y, iWidth - x - 1, image.getRGB(x, y));
							break;
						case 180:
							bfimg.setRGB(iWidth - x - 1, iHeight - y - 1, image.getRGB(x, y));
							break;
						case 270:
							// 270 degrees: source (x,y) lands at (H-1-y, x). For H=3, pixel (0,0)
							// goes to (2,0).
							bfimg.setRGB(iHeight - y - 1, x, image.getRGB(x, y));
							break;
						case 360:
			  				bfimg.setRGB(x, y, image.getRGB(x, y));
							break;
			  			}
					}
				}
				// 이미지를 회전시키기 위해 픽셀 정보를 계산한 BufferedImage 값을 이미지 형태로 저장한다.
				
				File of = new File(pSourceFile);
				
				// The result overwrites the source in place; the image is already fully in memory,
				// so no temp file is needed, but a write failure leaves the file truncated.
				fos = new FileOutputStream(of);
				bos = new BufferedOutputStream(fos);

				// Case-insensitive here, unlike imageResize, so ".JPG" files also get the JPEG
				// quality setting.
				if (strOrgFileExt.equalsIgnoreCase("jpg")) {
			    	ImageApi.writeJpg(bfimg, (pJpegQuality/100f), bos);
			    } else {
			    	ImageApi.writeEtc(bfimg, bos, strOrgFileExt);
			    }				
	        } 
	        catch (IOException ex) {
	             throw new Exception(ex.toString());
	        } 
	        finally{
	        	if(bos != null){
	        		bos.close();
	        	}
	        	if(fos != null){
	        		fos.close();	        		
	        	}	        	
	        }
    	}
    }    
    
    /**
     * 이미지에 이미지형 워터마크를 표시한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pWaterMarkFile 워터마크로 지정된 파일
     * @param pVAlignFrom 상하 정렬 기준
     * @param pVMargin 상하 정렬 기준에서의 오프셋값
     * @param pHAlignFrom 좌우 정렬 기준
     * @param pHMargin 좌우 정렬 기준에서의 오프셋값
     * @param pTransparency 이미지 워터마크의 투명도(0~100)
     * @throws java.lang.Exception
     */
    public static void setImageWaterMark(String pSourceFile, String pWaterMarkFile, 
    		String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, float pTransparency ) throws Exception{
    	setImageWaterMark(pSourceFile, pWaterMarkFile, pVAlignFrom, 
        		pVMargin, pHAlignFrom, pHMargin, pTransparency, 100f);
    }
    
    /**
     * 이미지에 이미지형 워터마크를 표시한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pWaterMarkFile 워터마크로 지정된 파일
     * @param pVAlignFrom 상하 정렬 기준
     * @param pVMargin 상하 정렬 기준에서의 오프셋값
     * @param pHAlignFrom 좌우 정렬 기준
     * @param pHMargin 좌우 정렬 기준에서의 오프셋값
     * @param pTransparency 이미지 워터마크의 투명도(0~100)
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @throws java.lang.Exception
     */    
    public static void setImageWaterMark(String pSourceFile, String pWaterMarkFile, 
    		String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, float pTransparency, float pJpegQuality ) throws Exception{
    		if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
    			File org_file = new File(pSourceFile);
    			if(org_file.exists()){

    				Graphics2D g2d = null;
    				FileOutputStream fos = null;
    				BufferedOutputStream bos = null;
    				String sNewFileFullPathName = "";
    				
	    			try{
		            	Image img = null;
		            	try{
	                		img = ImageIO.read(org_file);
	    	            }catch(Exception ex){
	    	            	if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg")){
	    	            		ImageInputStream input = ImageIO.createImageInputStream(org_file);
	    	        	        img = CMYKJPEGImageReader.read(input, true);
	    	        	        input.close();
	    	            	}
	    	            }

		            	// Canvas size is taken from getImageSize, not from the decoded image.
		            	Dimension _size = ImageApi.getImageSize(pSourceFile);
		            	int imgWidth = _size.width;
		            	int imgHeight = _size.height;
		            	
		                if (img != null){
		                	String strOrgFileExt = ImageApi.getFileExtension(pSourceFile);
		                	
		                	// Drawn into opaque RGB, so source transparency is lost in the
		                	// watermarked file.
		                	BufferedImage bImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
		                	
		                	g2d = bImage.createGraphics();
		                	
		                	g2d.drawImage(img, 0, 0, imgWidth, imgHeight, null);

		                	File watermarkFile = new File(pWaterMarkFile);
		            		
		            		if(watermarkFile.exists()){
		            			
		            			Dimension watermark_size = ImageApi.getImageSize(pWaterMarkFile);
		            			int watermarkWidth = watermark_size.width;
		            			int watermarkHeight = watermark_size.height;
		            			
		            			Image imgWatermark = null;
		            		    
		            			try{
			        	    		imgWatermark = ImageIO.read(watermarkFile);
			        	        }catch(Exception ex){
			        	        	if(ImageApi.getFileExtension(pWaterMarkFile).equalsIgnoreCase("jpg")){
			        	        		ImageInputStream input = ImageIO.createImageInputStream(watermarkFile);
			        	    	        imgWatermark = CMYKJPEGImageReader.read(input, true);
			        	    	        input.close();
			        	        	}
			        	        }
		                                
		                         // Only the upper bound is clamped; a negative value yields an
		                         // alpha above 1, which AlphaComposite rejects.
		                         if (pTransparency > 100) {
		                             pTransparency = 100;
		                         }
		                         // The parameter means transparency, so it is inverted into
		                         // opacity: 30 becomes 70, drawn at alpha 0.7.
		                         pTransparency = 100 - pTransparency; // 반대로 적용
		                           
		                         g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (pTransparency / 100))); // 이미지 투명도를 표시
		            		    
		            		    // TOP and LEFT, or any unknown value, use the margin as an
		            		    // absolute offset; BOTTOM/RIGHT measure from the far edge,
		            		    // MIDDLE/CENTER ignore the margin.
		            		    if(pVAlignFrom.equals("BOTTOM"))
		            		        pVMargin = imgHeight - pVMargin - watermarkHeight;
		            		    else if(pVAlignFrom.equals("MIDDLE"))
		            		        pVMargin = imgHeight/2 - watermarkHeight/2;
		            		    
		            		    
		            		    if(pHAlignFrom.equals("RIGHT"))
		            		        pHMargin = imgWidth - pHMargin - watermarkWidth;
		            		    else if(pHAlignFrom.equals("CENTER"))
		            		        pHMargin = imgWidth/2 - watermarkWidth/2;

		                        // If the watermark could not be decoded, imgWatermark is null and
		                        // drawImage draws nothing.
		                        g2d.drawImage(imgWatermark, pHMargin, pVMargin, watermarkWidth, watermarkHeight, null);
		            			
		            		}
		                    // Output goes to the source path plus "New_", then replaces the source
		                    // in the finally block; the name is set only once it was written.
		                    File of = new File(pSourceFile + "New_");
		                    fos = new FileOutputStream(of);
		    				bos = new BufferedOutputStream(fos);

		    				if (strOrgFileExt.equalsIgnoreCase("jpg")) {
		    			    	ImageApi.writeJpg(bImage, (pJpegQuality/100f), bos);
		    			    } else {
		    			    	ImageApi.writeEtc(bImage, bos, strOrgFileExt);
		    			    } 				
		                    sNewFileFullPathName = of.getPath();
		                }
		                
	    			}catch(Exception ex){
	    				throw new Exception(ex.toString());
	    			}finally{
	    				if(bos != null){
	    	        		bos.close();
	    	        	}
	    	        	if(fos != null){
	    	        		fos.close();	        		
	    	        	}
	    	        	if(g2d != null){
	    	        		g2d.dispose();
	    	        	}
	    	        	
	    	        	// 신규 파일이 생성되지 않았으면 원본을 그대로 둔다.
	    	        	if(!sNewFileFullPathName.equals("")){
	    					org_file.delete();
	    					
	    					// 신규 Wattermark 파일을 원본 이름으로 변경한다.
	    					ImageApi.fileMoveEx(sNewFileFullPathName ,pSourceFile, true);
	    	        	}
	    			}
    			}
    		}
    }    

    /**
     * 이미지에 TEXT형 워터마크를 표시한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pTextWaterMark 워마크 객체 TextWaterMarkVo
     * @param pVAlignFrom 상하 정렬 기준
     * @param pVMargin 상하 정렬 기준에서의 오프셋값
     * @param pHAlignFrom 좌우 정렬 기준
     * @param pHMargin 좌우 정렬 기준에서의 오프셋값
     * @param pTransparency 이미지 워터마크의 투명도(0~100)
     * @param pDegree 이미지 워터마크의 회전각(0~360)
     * @throws java.lang.Exception
     */    
    public static void setTextWaterMark(String pSourceFile, TextWaterMarkVo pTextWaterMark, 
    		String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, int pTransparency, int pDegree) throws Exception{
    	setTextWaterMark(pSourceFile, pTextWaterMark, pVAlignFrom, 
        		pVMargin, pHAlignFrom, pHMargin, pTransparency, pDegree, 100f);    
    }
    
    /**
     * 이미지에 TEXT형 워터마크를 표시한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pTextWaterMark 워마크 객체 TextWaterMarkVo
     * @param pVAlignFrom 상하 정렬 기준
     * @param pVMargin 상하 정렬 기준에서의 오프셋값
     * @param pHAlignFrom 좌우 정렬 기준
     * @param pHMargin 좌우 정렬 기준에서의 오프셋값
     * @param pTransparency 이미지 워터마크의 투명도(0~100)
     * @param pDegree 이미지 워터마크의 회전각(0~360)
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100) 
     * @throws java.lang.Exception
     */    
    public static void setTextWaterMark(String pSourceFile, TextWaterMarkVo pTextWaterMark, 
    		String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, int pTransparency, int pDegree, float pJpegQuality) throws Exception{
    	
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
        	
        	File orgFile = new File(pSourceFile);
        	if(orgFile.exists()){
        		Graphics2D g2d = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				
				String strNewFileFullPathName = "";

			    try{
			        Image img = null;
			        try{
				  		img = ImageIO.read(orgFile);
			        }catch(Exception ex){
			        	if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg")){
			        		ImageInputStream input = ImageIO.createImageInputStream(orgFile);
			    	        img = CMYKJPEGImageReader.read(input, true);
			    	        input.close();
			        	}
			        }
	            	
	            	Dimension dSize = ImageApi.getImageSize(pSourceFile);
	            	int iImgWidth = dSize.width;
	            	int iImgHeight = dSize.height;
	            	
			        if (img != null){
			        	String sOrgFileExt = ImageApi.getFileExtension(pSourceFile);
			        	
			        	BufferedImage bImage = new BufferedImage(iImgWidth, iImgHeight, BufferedImage.TYPE_INT_RGB);
			        	
			        	g2d = bImage.createGraphics();
			        	
			        	g2d.drawImage(img, 0, 0, iImgWidth, iImgHeight, null);
			        	
			        	// Empty text skips drawing, but the image is still re-encoded and written
			        	// back.
			        	if (pTextWaterMark.getWaterMarkText().length() > 0) {
			                // 0 이하인 값은 기본 12로 설정해서 처리한다.
			                if (pTextWaterMark.getFontSize() <= 0) {
			                    pTextWaterMark.setFontSize(12);
			                }
			                
			                g2d.setFont(new Font(pTextWaterMark.getFontName(), Font.BOLD, pTextWaterMark.getFontSize() ));
			                
			                // 값이 100를 초과한 값은 100으로 설정한다.
			                if (pTransparency > 100) {
			                    pTransparency = 100;
			                }
			                
			                // Converts percent transparency into an alpha byte: 40 gives 255 - 102
			                // = 153. Integer division truncates.
			                pTransparency = 255 - ((255 * pTransparency) / 100);     
			                
			                int nB = 0, nG = 0, nR = 0;
			                // Colour is read only from exactly six hex digits; anything else
			                // leaves black. Invalid hex digits throw NumberFormatException.
			                if (pTextWaterMark.getFontColor() != null && pTextWaterMark.getFontColor().length() == 6) {
			                	
			                    nR = ImageApi.hexToInt(pTextWaterMark.getFontColor().substring(0, 2));
			                    nG = ImageApi.hexToInt(pTextWaterMark.getFontColor().substring(2, 4));
			                    nB = ImageApi.hexToInt(pTextWaterMark.getFontColor().substring(4, 6));
			                    
			                }

	                        Color fontC = new Color(nR, nG, nB, pTransparency);    // 폰트 색의 RGBA값을 설정한다.
			                
			                FontMetrics fm = g2d.getFontMetrics();                    // 전체적인 폰트 정보를 담고 있다.
			                int iFontWidth = fm.stringWidth(pTextWaterMark.getWaterMarkText());  // 문자열 넓이를 반환
			                int iFontHeight = fm.getHeight();                            // 글자 높이를 반환
			                
			                if(pVAlignFrom.equals("BOTTOM"))
			    		        pVMargin = iImgHeight - pVMargin - iFontHeight;
			                else if(pVAlignFrom.equals("MIDDLE"))
			    		        pVMargin = (iImgHeight-iFontHeight)/2;

			    		    if(pHAlignFrom.equals("RIGHT"))
			    		        pHMargin = iImgWidth - pHMargin - iFontWidth;
			                else if(pHAlignFrom.equals("CENTER"))
			    		        pHMargin = (iImgWidth-iFontWidth)/2;
			                
			                if (pDegree != 0) {
			                	
			                	// When rotated, the origin is moved to the image centre, so the
			                	// text is centred on it and the alignment margins computed above
			                	// are discarded.
			                	pHMargin = -(iFontWidth / 2);
			                    pVMargin = fm.getAscent() - iFontHeight / 2 ;
			                    
			                	double angle = pDegree;
			                    int nDe = pDegree / 90;
			                    
			                    // Odd multiples of 45 are replaced by the angle of the image
			                    // diagonal, so the text runs corner to corner. For 400x300 and 45,
			                    // atan(0.75) is about 36.87 degrees.
			                    if (pDegree == 45 || pDegree == (45 + (nDe * 90))) {
			                    	if (nDe % 2 == 0) {
			                            angle = Math.atan((double)iImgHeight / (double)iImgWidth) * (180 / Math.PI) + (nDe * 90);
			                        } else {
			                            angle = (nDe * 90) + 90 -(Math.atan((double)iImgHeight / (double)iImgWidth) * (180 / Math.PI));
			                        }
			                    }

			                    g2d.translate((float)iImgWidth / 2, (float)iImgHeight / 2);
			                    g2d.rotate((float)(angle * Math.PI / 180));
			                }else{
			                    // drawString takes the baseline as y; shifting by the ascent makes
			                    // pVMargin the top edge of the text.
			                    g2d.translate(0, fm.getAscent());
			                }
			                
			                g2d.setColor(fontC);
			                g2d.drawString(pTextWaterMark.getWaterMarkText(), pHMargin, pVMargin);    
			            }
			        	
			        	// The name is set only once the file was written; see setImageWaterMark.
			        	File of = new File(pSourceFile+"New_");
	                    fos = new FileOutputStream(of);
	    				bos = new BufferedOutputStream(fos);

	    				if (sOrgFileExt.equalsIgnoreCase("jpg")) {
	    			    	ImageApi.writeJpg(bImage, (pJpegQuality/100f), bos);
	    			    } else {
	    			    	ImageApi.writeEtc(bImage, bos, sOrgFileExt);
	    			    } 
			        	strNewFileFullPathName = of.getPath();
			        
			        }
			        
			    }catch(Exception ex){
			        throw new Exception(ex.toString());
				}finally{
					if(bos != null){
		        		bos.close();
		        	}
		        	if(fos != null){
		        		fos.close();	        		
		        	}
		        	if(g2d != null){
		        		g2d.dispose();
		        	}
		        	
		        	// 신규 파일이 생성되지 않았으면 원본을 그대로 둔다.
		        	if(!strNewFileFullPathName.equals("")){
				        orgFile.delete();
				        
						// 신규 Wattermark 파일을 원본 이름으로 변경한다.
						ImageApi.fileMoveEx(strNewFileFullPathName ,pSourceFile, true);
		        	}
				}
        	}
        }
    }
    
    /**
     * 이미지 파일의 사이즈를 반환한다.
     * 
     * @param pSourceFile 원본 파일
     * @return 사이즈값을 반환한다. 
     * @throws java.lang.Exception
     */    
    public static Dimension getImageSize(String pSourceFile) throws Exception {
        Dimension dSize = new Dimension(0, 0);
        BufferedImage bImage = null;
        Image image = null;
        
        try {
            String strExtension = RaonUtils.getFileExtension(pSourceFile);
            // BMP is read through ImageIO; other formats through ImageIcon, which gives -1 for
            // width and height when the file cannot be loaded. Extensions are compared lower-case
            // only by exact "bmp".
            if (!strExtension.equals("") && strExtension.equals("bmp")) {
                bImage = ImageIO.read(new File(pSourceFile));
             
                dSize.setSize( bImage.getWidth(), bImage.getHeight()); 

            } else {
            	
            	// createImage, not getImage: the toolkit caches getImage by name, so a file
            	// rewritten in place would report its old size.
            	image = new ImageIcon(Toolkit.getDefaultToolkit().createImage(pSourceFile)).getImage();
	            int iWidth = image.getWidth(null);
	            int iHeight = image.getHeight(null);
	            dSize.setSize(iWidth, iHeight); 

            } 
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        } finally{
        	bImage = null;
        	image = null;
        }
        return dSize;
    }
     
    /**
     * 이미지 파일에서 Crop시 Left, Right, Top, Bottom Position을 
     * 기준으로 하여 Thumbnail을 생성하고 해당 Thumbnail이미지 파일의 풀네임을 리턴한다. 
     * 
     *
     * @param pSourceFile 원본 파일
     * @param pSuffix 신규 이미지 파일명에 붙을 접미사
     * @param pLeftCrop Left Position
     * @param pRightCrop Right Position 
     * @param pTopCrop Top Position
     * @param pBottomCrop Bottom Position
     * @param pDeleteOldFile 원본 파일 삭제 유/무 
     * @return 새로운 파일의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String makeCropImage(String pSourceFile, String pSuffix, 
    		int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile) 
    			throws Exception{
    	return makeCropImage(pSourceFile, pSuffix, 
        		pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, 100f);
    }
    
    /**
     * 이미지 파일에서 Crop시 Left, Right, Top, Bottom Position을 
     * 기준으로 하여 Thumbnail을 생성하고 해당 Thumbnail이미지 파일의 풀네임을 리턴한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pSuffix 신규 이미지 파일명에 붙을 접미사
     * @param pLeftCrop Left Position
     * @param pRightCrop Right Position 
     * @param pTopCrop Top Position
     * @param pBottomCrop Bottom Position
     * @param pDeleteOldFile 원본 파일 삭제 유/무
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @return 새로운 파일의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String makeCropImage(String pSourceFile, String pSuffix, 
    		int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile,float pJpegQuality) 
    			throws Exception{
    	
    	String strReturnValue = "";
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
            try {
            	String strNewFilePathName = "";
                // Same naming rule as makeThumbnail: deletion without a suffix writes to a UUID
                // temp name and moves it over the source afterwards.
                if(pDeleteOldFile && (pSuffix==null || pSuffix.equals(""))){
                	int iPosition = pSourceFile.lastIndexOf(".");
                	strNewFilePathName = pSourceFile.substring(0,iPosition);
                	strNewFilePathName += "_" + UUID.randomUUID().toString();
                	strNewFilePathName += pSourceFile.substring(iPosition);
                }else{
                	int iPosition = pSourceFile.lastIndexOf(".");
                	strNewFilePathName = pSourceFile.substring(0,iPosition);
                	strNewFilePathName += pSuffix;
                	strNewFilePathName += pSourceFile.substring(iPosition);
                }
                
                String strFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
                 
                // 실제 이미지를 Crop 처리한다.
                if (ImageApi.imageResizeFromStartPosition(pSourceFile, strNewFilePathName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, strFileExt, pJpegQuality)) {
                    if (pDeleteOldFile) {
                        // 기존 원본 이미지는 삭제한다. pDeleteOldFile가 true일경우 
                        File file = new File(pSourceFile);
                        file.delete();
                    } 
                    
                    if (pDeleteOldFile && RaonUtils.getNullOrEmpty(pSuffix)) {
                        ImageApi.fileMoveEx(strNewFilePathName ,pSourceFile, true);
                        strNewFilePathName = pSourceFile;
                    }
                    
                    strReturnValue = strNewFilePathName;
                }
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
        
        return strReturnValue;	
    }
    
    /**
     * 이미지 파일에서 Crop시 Left, Right, Top, Bottom Position을 
     * 기준으로 하여 Thumbnail을 생성하고 해당 Thumbnail이미지 파일의 풀네임을 리턴한다. 
     * 
     *
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 이미지 파일명 
     * @param pLeftCrop Left Position
     * @param pRightCrop Right Position 
     * @param pTopCrop Top Position
     * @param pBottomCrop Bottom Position
     * @param pDeleteOldFile 원본 파일 삭제 유/무
     * @return 새로운 파일의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String makeCropImageEX(String pSourceFile, String pNewFileName, 
    		int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile) 
    			throws Exception{
    	return makeCropImageEX(pSourceFile, pNewFileName, 
        		pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, 100f);
    }
    
    /**
     * 이미지 파일에서 Crop시 Left, Right, Top, Bottom Position을 
     * 기준으로 하여 Thumbnail을 생성하고 해당 Thumbnail이미지 파일의 풀네임을 리턴한다. 
     * 
     *
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 이미지 파일명 
     * @param pLeftCrop Left Position
     * @param pRightCrop Right Position 
     * @param pTopCrop Top Position
     * @param pBottomCrop Bottom Position
     * @param pDeleteOldFile 원본 파일 삭제 유/무 
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @return 새로운 파일의 풀네임을 리턴한다.
     * @throws java.lang.Exception
     */    
    public static String makeCropImageEX(String pSourceFile, String pNewFileName, 
    		int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile, float pJpegQuality) 
    			throws Exception{
    	String strReturnValue = "";
        
        // 역슬래시 두 개로 시작하면 CommonUtils로 변환하고, 그 외에는 역슬래시를 [/]로 치환한다.
        if(pNewFileName.indexOf("\\\\")==0){
        	pNewFileName = CommonUtils.getBackslashReplace(pNewFileName);
        }else{
        	pNewFileName = pNewFileName.replaceAll("\\\\", "/");
        }
        
        // 생성할 파일명 및 경로에 대해서 conver시 자동으로 생성되는 경로를 만들어 준다. 실제 경로가 제대로 존재하는지 체크한다.
        String strNewPath = pNewFileName.substring(0,Math.max(pNewFileName.lastIndexOf("/"), 0));
        File fNewPath = new File(strNewPath);
        if( !fNewPath.exists() ){
        	fNewPath.mkdirs();
        }
        
        if (ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))) {
        	// The target extension sets the written format, so a crop can also convert.
        	String convertFormat = ImageApi.getFileExtension(pNewFileName).replaceAll("\\.", "").toLowerCase();
            try {
                // 실제 이미지를 Crop 처리한다.
                if (ImageApi.imageResizeFromStartPosition(pSourceFile, pNewFileName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, convertFormat, pJpegQuality)) {
                    if (pDeleteOldFile) {
                        // 기존 원본 이미지는 삭제한다.
                        File file = new File(pSourceFile);
                        file.delete();
                    }
                    strReturnValue = pNewFileName;
                }
            } catch (Exception ex) {
                throw new Exception(ex.toString());
            }
        }
        
        return strReturnValue;	
    }
    
    /**
     * 이미지 포맷을 체크한다.(jpeg,jpg,gif,png,tif,bmp) 
     * @param pFileExt 확장자 명
     * @return true or false
     * @throws java.lang.Exception
     */
    private static boolean checkImageFormat(String pFileExt) throws Exception{
        boolean bReturnValue = false;
        
        try {
            // Dots are stripped so both "jpg" and ".jpg" give the same lookup key; the comparison
            // is case-insensitive through the lower-casing.
            pFileExt = pFileExt.toLowerCase().replaceAll("\\.", "");
            // Substring match against the joined list, not an exact token test: "pe" or "g"
            // also pass; an empty extension (no dot in the name) does not.
            int iPosition = "jpeg,jpg,gif,png,tif,bmp".indexOf(pFileExt);
            if (iPosition > -1 && !pFileExt.equals("")) {
                bReturnValue = true;
            }
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
        
        return bReturnValue;
    }
    
    /**
     * 16진수를 정수형으로 변환한다.(FF > 255) 
     * @param pHex 16진수 칼라값(예: FF)
     * @return 정수형 값(예: 255)
     */
    private static int hexToInt(String pHex) {
        int iReturnValue = 0;
        
        if (pHex.length() > 0) {
            // Throws NumberFormatException for non-hex text.
            iReturnValue = Integer.parseInt(pHex, 16);
        }
        
        return iReturnValue;
    }
    
    /**
     * 이미지에 블러 이펙을 적용한다.
     * 
     * @param image 원본 이미지
     * @return 필터가 적용된 이미지를 반환한다. 
     */
    private static BufferedImage blurImage( BufferedImage image ) { 
	    // image를 다른 버퍼로 Copy - 왜냐하면 필터가 ConvolveOp.filter()에서 작동하고 있어 (같은 버퍼로)
	    BufferedImage tempImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
	    Graphics g = tempImg.getGraphics();
	    g.drawImage(image, 0, 0, null);
	    g.dispose();
	   
	    // 3x3 평균 블러 커널을 만든다
	    float ninth = 1.0f/9.0f;
	    float[] blurKernel = {ninth, ninth, ninth,
	    		 	                                   ninth, ninth, ninth,
	    		 	                                   ninth, ninth, ninth};
		
		Map map = new HashMap();
		map.put( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		map.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		map.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		RenderingHints hints = new RenderingHints(map);
	   
	    // 이미지에 Filter를 적용한다.
	    BufferedImageOp op = new ConvolveOp( new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);
	   
	    return op.filter(tempImg, null);
	}
       
    /**
     * 이미지의 사이즈를 변경한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pNewFileName 신규 파일명
     * @param pNewSize 신규 파일 Size
     * @param pConvertFormat 이미지 파일 확장자
     * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
     * @param bAntialiasing 썸네일 계단 현상 방지(Antialiasing) 여부 
     * @return 정상적으로 처리되면 true 리턴 
     * @throws java.lang.Exception
     */
    public static boolean imageResize(String pSourceFile, String pNewFileName, Dimension pNewSize, String pConvertFormat, float pJpegQuality, boolean bAntialiasing) throws Exception {
        boolean bIsConvert = false;
        
        FileOutputStream resizeFos = null;
    	BufferedOutputStream bos = null;
        
        try {
        	File orgFile = new File(pSourceFile);
        	
        	BufferedImage img = null;
        	
        	try{
        		img = ImageIO.read(orgFile);
            }catch(Exception ex){
            	if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg")){
            		ImageInputStream input = ImageIO.createImageInputStream(orgFile);
        	        img = CMYKJPEGImageReader.read(input, true);
        	        input.close();
            	}
            }
        	
            if (img != null) {
            	File resize_file = new File(pNewFileName);
            	
            	resizeFos = new FileOutputStream(resize_file);
				bos = new BufferedOutputStream(resizeFos);
				
				BufferedImage resizedImage = null; 
	            Graphics2D g2d = null;
            	
                if(bAntialiasing){
	            	// getType() returns TYPE_CUSTOM for images the reader could not map to a
	            	// standard type, and the BufferedImage constructor rejects it, so ARGB is used
	            	// in that case.
	            	int	type = (img.getType() == BufferedImage.TYPE_CUSTOM)? BufferedImage.TYPE_INT_ARGB : img.getType();
	            	
	            	// An indexed image must reuse the source palette, so it is built with the
	            	// source IndexColorModel instead of the plain type constructor.
	            	if(type == BufferedImage.TYPE_BYTE_INDEXED){	// Index Color 일 경우
	            		IndexColorModel icm = (IndexColorModel) img.getColorModel();
	            		
	            		resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, type, icm);
	            		
	            	}else{
	            		resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, type);
	            		            		
	                    // Blur runs only when shrinking in at least one direction, to soften
	                    // aliasing before downscaling; enlarging keeps the source pixels
	                    // untouched. Indexed images never reach this step, since blurImage returns
	                    // ARGB which would lose the palette.
	                    if( img.getWidth() > pNewSize.width || img.getHeight() > pNewSize.height ) {
	                        // 원본 Size가 변경 Size보다 클 때만 블러를 적용한다.
	                    	img = blurImage(img);
	                    }
	            	}
	            	
					g2d = resizedImage.createGraphics();
					// Src replaces destination pixels, alpha included, instead of blending them
					// over the blank canvas, so transparent source areas stay transparent in the
					// result.
					g2d.setComposite(AlphaComposite.Src);

					// Interpolation and antialiasing hints are skipped for indexed images, because
					// blended colours would have to be squeezed back into the fixed palette.
					if(type != BufferedImage.TYPE_BYTE_INDEXED){	// Index Color가 아닐 경우
						g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);	    							
					}
	            	
	            }else{
	            	// Without antialiasing the target is always opaque RGB, so any alpha channel
	            	// in the source is dropped.
	            	resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, BufferedImage.TYPE_INT_RGB);
	            	g2d = resizedImage.createGraphics();
	            }
            	
            	// Scales the whole source into the target box; no aspect ratio is kept here, so
            	// pNewSize alone decides the proportions.
            	g2d.drawImage(img, 0, 0, pNewSize.width, pNewSize.height, null);
            	g2d.dispose();
            	
                // Exact "jpg" only: callers pass lower-cased extensions, and "jpeg" takes the
                // generic writer path instead of the quality-aware one.
                if (pConvertFormat.equals("jpg")) {
                	ImageApi.writeJpg(resizedImage, (pJpegQuality/100f), bos);
                } else {
                	ImageApi.writeEtc(resizedImage, bos, pConvertFormat);
                }                
            }
            
            // A source that could not be decoded (img null) is no success: nothing was written,
            // and callers must keep the original.
            bIsConvert = (img != null);
        } catch (Exception ex) { 
           throw new Exception(ex.toString());
        } finally {
        	if(bos != null){
        		bos.close();
        	}
        	if(resizeFos != null){
        		resizeFos.close();	        		
        	}
        }
        
        return bIsConvert;
    }
    
     /**
      * 이미지를 시작위치를 기준으로 Resize  
      * 
      * @param pSourceFile 원본 파일명
      * @param pNewFileName 신규 파일명
      * @param pLeftCrop Left Position
      * @param pRightCrop Right Position 
      * @param pTopCrop Top Position
      * @param pBottomCrop Bottom Position
      * @param pConvertFormat 신규 파일 확장자명
      * @param pJpegQuality JPEG 이미지 Quality 설정(0~100)
      * @return 정상적으로 처리되면 true 리턴 
      * @throws java.lang.Exception
      */
    private static boolean imageResizeFromStartPosition(String pSourceFile, String pNewFileName, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, String pConvertFormat, float pJpegQuality) throws Exception {
        boolean bIsConvert = false;
        
        FileOutputStream resizeFos = null;
    	BufferedOutputStream bos = null;
        
        try {
        	File orgFile = new File(pSourceFile);
        	// Size comes from getImageSize rather than the decoded image; both must agree or the
        	// redraw below will stretch the picture.
        	Dimension orgSize = ImageApi.getImageSize(pSourceFile);
        	
        	BufferedImage img = null;
        	
        	try{
        		img = ImageIO.read(orgFile);
            }catch(Exception ex){
            	if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg")){
            		ImageInputStream input = ImageIO.createImageInputStream(orgFile);
        	        img = CMYKJPEGImageReader.read(input, true);
        	        input.close();
            	}
            }

        	// Crop offsets are margins trimmed from each edge, not coordinates: a 800x600 image
        	// with left 100, right 50, top 20, bottom 30 gives a 650x550 region starting at
        	// (100,20).
        	int iXResion = pLeftCrop;
        	int iYResion = pTopCrop;
        	int iWidth = orgSize.width - pLeftCrop - pRightCrop;
        	int iHeight = orgSize.height - pTopCrop - pBottomCrop;
        	
            if (img != null) {
            	File resize_file = new File(pNewFileName);
            	resizeFos = new FileOutputStream(resize_file);
				bos = new BufferedOutputStream(resizeFos);

            	// The source is first redrawn into an opaque RGB canvas of its own size so the
            	// sub-image has a known type whatever the decoder returned.
            	BufferedImage bimg = new BufferedImage(orgSize.width, orgSize.height, BufferedImage.TYPE_INT_RGB);
                
                Graphics2D g2d = bimg.createGraphics();
        	    g2d.drawImage(img, 0, 0, orgSize.width, orgSize.height, null);
        	    
                // getSubimage throws RasterFormatException if the margins leave a non-positive
                // width or height or run past the edges, which surfaces as the wrapped Exception.
                bimg = bimg.getSubimage(iXResion, iYResion, iWidth, iHeight);
                
                if (pConvertFormat.equals("jpg")) {
                	ImageApi.writeJpg(bimg, (pJpegQuality/100f), bos);
                } else {
                	ImageApi.writeEtc(bimg, bos, pConvertFormat);
                }
                g2d.dispose();
            }
            
            // As in imageResize, an undecodable source reports false.
            bIsConvert = (img != null);
        } catch (Exception ex) { 
           throw new Exception(ex.toString());
        } finally {
        	if(bos != null){
        		bos.close();
        	}
        	if(resizeFos != null){
        		resizeFos.close();	        		
        	}
        }
        
        return bIsConvert;
    }
    
    /**
     * 2개의 Size에 따라서 리사이즈한 Size 정보를 리턴한다. pIsSizeOver값이 true면 기존 Size 보다 클수도 있다.
     *
     * @param pSourceFile 원본 파일
     * @param pNewWidth 신규 이미지 너비
     * @param pNewHeight 신규 이미지 높이
     * @param pIsSizeOver Size Over 유/무 
     * @return 신규 파일의 Size
     * @throws java.lang.Exception
     */
    public static Dimension getImageNewSize(String pSourceFile, int pNewWidth, int pNewHeight, boolean pIsSizeOver) throws Exception {    
        Dimension dSize = new Dimension(0, 0);
        
        try {
            // 원본 파일 사이즈를 가져오기
            dSize = ImageApi.getImageSize(pSourceFile);   
            int iImgWidth = dSize.width;
            int iImgHeight = dSize.height;

            // 0은 원본 이미지 그대로
            if(pNewWidth + pNewHeight == 0) {
                return dSize;
            }
            
            // Size-over mode lets the result exceed the source. A zero side follows the ratio of
            // the other: 400x300 source with width 0 and height 150 gives width 200.
            if (pIsSizeOver) {
                // 0인 쪽은 다른 쪽의 비율에 맞춰 계산한다.
                if (pNewWidth == 0) 
                    pNewWidth = (int)((float)iImgWidth * ((float)(pNewHeight / (1.0 * iImgHeight))));
                   
                if (pNewHeight == 0) 
                    pNewHeight = (int)((float)iImgHeight * ((float)(pNewWidth / (1.0 * iImgWidth)))); 
                
            } else {
                // Size가 0이거나 원본 이미지 Size보다 클 경우에 원본 이미지 Size로 설정한다.
                    if (pNewWidth == 0 || pNewWidth > iImgWidth) {
                    if (pNewWidth == 0 && pNewHeight > 0 && pNewHeight < iImgHeight) 
                        pNewWidth = (int)((float)iImgWidth * (float)(pNewHeight / (1.0 * iImgHeight))); 
                    else        
                        pNewWidth = iImgWidth; 
                }

                // Runs after the width was already fixed above, so a width just derived from
                // height is not used again here; a zero height is derived from the final width
                // only if it is below the source width.
                if (pNewHeight == 0 || pNewHeight > iImgHeight) {
                    if (pNewHeight == 0 && pNewWidth > 0 && pNewWidth < iImgWidth) 
                        pNewHeight = (int)((float)iImgHeight * (float)(pNewWidth / (1.0 * iImgWidth)));
                    else                        
                        pNewHeight = iImgHeight;
                }
            }
            dSize.width = pNewWidth;
            dSize.height = pNewHeight;
            
            return dSize;
            
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
    }
    
    
    /**
     * 지정한 Percent의 Size 정보를 반환한다.
     * 
     * @param pSourceFile 원본 파일
     * @param pPercent 리사이즈 퍼센트 값
     * @return 지정한 Percent 만큼 Size 정보를 지닌 Dimension을 반환한다.
     * @throws java.lang.Exception
     */
    private static Dimension getImageSizeByPercent(String pSourceFile, float pPercent) throws Exception {
        Dimension dSize = new Dimension(0, 0);
        // Percent is clamped to a floor of 0.1; for a 1000x800 image at 50 the result is 500x400,
        // and truncation can make tiny results 0 wide.
        if (pPercent < 0.1) {
            pPercent = 0.1f;
        }
        
        File file = new File(pSourceFile);
        
        try {
            if (file.exists()) {
                // 원본 파일 사이즈를 가져오기
                dSize = ImageApi.getImageSize(pSourceFile);
                // Multiply before dividing in float so small percentages do not collapse to zero
                // through integer arithmetic.
                dSize.width = (int)(dSize.width * pPercent / 100);
                dSize.height = (int)(dSize.height * pPercent / 100);
            } else {
                throw new Exception("["+pSourceFile+"] File Not Found");
            }
        } catch (Exception ex) {
            throw new Exception(ex.toString());
        }
        
        return dSize;
    }
    
    /**
     * FullPathName에서 확장자명만 반환한다.
     * 
     * @param pSourceFile 이미지 파일명
     * @return String 확장자명
     */
    private static String getFileExtension(String pSourceFile) {
        // Returns text after the last dot, without the dot, in original case; "a.b/c" yields
        // "b/c", and a name with no dot yields "".
        String strReturnValue = "";

        if (pSourceFile.length() > 0) {
            int idx = pSourceFile.lastIndexOf(".");  
            if (idx > -1) {
                // A trailing dot produces an empty extension.
                strReturnValue = pSourceFile.substring(idx + 1); 
            }
        }

        return strReturnValue;
    }
    
    /**
     * ImageReader로 판별한 이미지 파일의 실제 포맷명을 반환한다. (jpeg는 jpg로 반환)
     * 
     * @param pSourceFile 이미지 파일명
     * @return String 포맷명
     */
	public static String getImageFormat(String pSourceFile) throws Exception{
		String strReturnValue = "";
    	
		try{
			File file = new File(pSourceFile);
			if(!file.exists())
     			throw new Exception("["+pSourceFile+"] File Not Found");
			
			String	strFormatName = "";
			ImageInputStream iis = ImageIO.createImageInputStream(file);
			// Only the first reader offered for the stream is consulted; a file no reader
			// recognises returns "".
			Iterator iter = ImageIO.getImageReaders(iis);
			iis.close();
			if (iter.hasNext()) {
				ImageReader reader = (ImageReader) iter.next();
                
                strFormatName = reader.getFormatName();
                
                if(strFormatName != null){
                	strFormatName = strFormatName.toLowerCase(); 
                }                
            } 
			
			strReturnValue = strFormatName;
			
			// Readers report JPEG as "jpeg"; it is mapped to "jpg" because the write paths in this
			// class compare against "jpg".
			if(strReturnValue.equals("jpeg")){
				strReturnValue = "jpg";
			}
			
		}catch(Exception ex){
			throw new Exception(ex.toString());
		}
		
		return strReturnValue;
    } 
    
    /**
     * 2개의 파일 핸들을 생성하여 기존 파일을 지정된 Path로 이동 
     * 
     * @param pInFileName 원본 파일명 
     * @param pOutFileName 신규 파일명
     * @param pOldFileDelete 원본 파일 삭제유/무
     */
    private static void fileMoveEx(String pInFileName, String pOutFileName, boolean pOldFileDelete) throws Exception {       
        File file = new File(pInFileName);
        
        // A plain rename is tried first; it can fail across file systems or when the target
        // exists, and then the contents are copied instead.
        boolean move_flag = file.renameTo( new File(pOutFileName) );
        if(!move_flag){

	        try {
	            FileInputStream fis = new FileInputStream(pInFileName);
	            FileOutputStream fos = new FileOutputStream(pOutFileName);
	
	            FileChannel fci = fis.getChannel();
	            FileChannel fco = fos.getChannel();
	            long size = fci.size();
	            // transferTo may move fewer bytes than requested in one call; the result is not
	            // checked, so a short transfer still counts as a completed move.
	            fci.transferTo(0, size, fco);
	            fis.close();
	            fos.close();
	            
	            move_flag = true;
	            
	        } catch (Exception ex1) {
	        	// Fallback byte-by-byte copy when the channel transfer threw; if this also fails
	        	// the error is thrown, leaving the source in place.
	        	try{
	        		FileInputStream fis = new FileInputStream(pInFileName);
		            FileOutputStream fos = new FileOutputStream(pOutFileName);
		        	
		            BufferedInputStream bin = new BufferedInputStream(fis);
		            BufferedOutputStream bout = new BufferedOutputStream(fos);
		            
		            // Read bytes from file and write it to destination
		            int bytesRead = 0;
		            byte buffer[] = new byte[8192];
		            while ((bytesRead = bin.read(buffer, 0, buffer.length)) != -1)
		            {
		            	bout.write(buffer,0,bytesRead);
		            }
		            
		            bout.close();
		            bin.close();
		            fos.close();
		            fis.close();
		            
		            move_flag = true;
	        	}catch (Exception ex2) {
	        		throw new Exception(ex2.toString());
	            }
	        }
        }
        
        // 원본 파일을 삭제
        if (move_flag && pOldFileDelete) { 
            new File(pInFileName).delete();
        }
    }
    
    /**
     * 이미지를 JPEG 형식으로 저장한다.
     * 
     * @param image 원본 이미지
     * @param quality Quality 설정(0.0~1.0) 
     * @param out 파일 스트림
     */
	private static void writeJpg(BufferedImage image, float quality, OutputStream out) throws IOException {
		// Looked up by the "jpeg" suffix; the first registered writer is used.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("jpeg");
		
    	if (!writers.hasNext())
           throw new IllegalStateException("No writers found");

    	ImageWriter writer = writers.next();
    	
    	ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    	writer.setOutput(ios);
    	
    	ImageWriteParam param = null;	// 기본 Parameter로 처리
    	// A negative quality keeps the writer defaults; callers pass percent/100, so 100 maps to
    	// 1.0, the highest compression quality.
    	if (quality >= 0)
    	{ 
    		// Quality를 변경해서 처리한다.
    		param = writer.getDefaultWriteParam();
    	    // compress to a given quality
    	    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    	    param.setCompressionQuality(quality);
    	}
    	writer.write(null, new IIOImage(image, null, null), param);
    	
    	// The image stream wraps the caller's OutputStream; flushing it here pushes the encoded
    	// bytes into that stream before the caller closes it.
    	ios.flush();
    	ios.close(); 
    	writer.dispose();    	
    }
    
    /**
     * 이미지를 지정한 포맷(확장자)으로 기본 설정으로 저장한다.
     * 
     * @param image 원본 이미지
     * @param out 파일 스트림
     * @param imageFormat 이미지 포맷(확장자)
     * @throws IOException
     */
	private static void writeEtc(BufferedImage image, OutputStream out, String imageFormat) throws IOException {
    	    	
		// The writer is chosen by the given suffix; an unknown format such as an unsupported
		// extension throws IllegalStateException before anything is written.
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(imageFormat);
	   	
    	if (!writers.hasNext())
           throw new IllegalStateException("No writers found");

    	ImageWriter writer = writers.next();
    	
    	ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    	writer.setOutput(ios);
    		
    	ImageWriteParam param = null;
    	
    	writer.write(null, new IIOImage(image, null, null), param);
    	
    	ios.flush();
    	ios.close(); 
    	writer.dispose();    	
    }
    
}
