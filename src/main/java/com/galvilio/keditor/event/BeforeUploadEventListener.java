package com.galvilio.keditor.event;

import com.galvilio.keditor.util.EventVo;

import java.util.EventListener;

/**
 * Before Upload Event Listener 인터페이스.<br/>
 * 이 인터페이스를 구현하면, keditor 업로드 처리 이전에 특정 기능을 일 수 있다.<br/>
 * File Upload / Editor File Open을 사용자가 호출한 명령(파일업로드, Open)에 따른 특정 경로에 업로드가 되거나 파일을 읽어용.<br/>
 * BeforeUpload 시점에는 해당 파일이 업로드되는 시점이나 특정 파일을 열기전에 설정할 수 있다.
 */
public interface BeforeUploadEventListener extends EventListener {
	/**
	 * Called before the file is written; a changed new file location on the vo is re-resolved by
	 * the caller, and a custom error set here stops the upload before anything is saved.
	 */
	public void beforeUploadEvent(EventVo vo);
}
