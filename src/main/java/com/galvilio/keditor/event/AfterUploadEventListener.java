package com.galvilio.keditor.event;

import com.galvilio.keditor.util.EventVo;

import java.util.EventListener;

/**
 * After Upload Event Listener 인터페이스.<br/>
 * 이 인터페이스를 구현하면, keditor 업로드 처리를 모두 완료한 후 특정 기능을 사용할 수 있다.<br/>
 * 파일 업로드가 완료된 후, 해당 이미지를 테이블에 저장하는 등과 같은 작업을 처리.
 */
public interface AfterUploadEventListener extends EventListener {
	/**
	 * Called by the upload flow after the file is written and its response path is built; the flow
	 * reads back response path, server domain, parameter, attribute and custom error from the same
	 * vo.
	 */
	public void afterUploadEvent(EventVo vo);
}
