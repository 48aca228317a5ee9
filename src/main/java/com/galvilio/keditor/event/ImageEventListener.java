package com.galvilio.keditor.event;

import com.galvilio.keditor.util.EventVo;

import java.util.EventListener;

/**
 * Image Event Listener 인터페이스.<br/>
 * 이 인터페이스를 구현하면, 이미지 업로드시 특정 기능을 일 수 있다.<br/>
 * 특정파일(이미지)가 업로드 된 경우에만 사용자가 설정한 특정 기능을 처리가능.
 */
public interface ImageEventListener extends EventListener {
	/**
	 * Called only for uploads whose extension is jpg, jpeg, png, gif, bmp, tif or tiff, after the
	 * file is saved; convert format and width/height set on the vo trigger a resize to jpg.
	 */
	public void imageEvent(EventVo vo);
}
