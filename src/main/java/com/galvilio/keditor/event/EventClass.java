/*
 * Keeps three lists of upload listeners: before upload, per image and after upload. Each exec
 * method calls only its own stage's listeners, in the order they were added, and hands every one
 * the same EventVo. The add methods fill the lists and the exec methods read them; no method here
 * removes a listener.
 */
package com.galvilio.keditor.event;

import com.galvilio.keditor.util.EventVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 호스트 페이지가 등록한 업로드 이벤트 리스너를 보관하고, 업로드 단계마다 같은 종류의 리스너를 차례로 호출한다.
 */
public class EventClass {

    /**
     * Adding the same listener twice keeps both entries, so it runs twice at that stage.
     */
    private List<BeforeUploadEventListener> lstBeforeUploadEventListener = new ArrayList<BeforeUploadEventListener>();
    private List<ImageEventListener> lstImageEventListener = new ArrayList<ImageEventListener>();
    private List<AfterUploadEventListener> lstAfterUploadEventListener = new ArrayList<AfterUploadEventListener>();

    public void addBeforeUploadEventListener(BeforeUploadEventListener pListener) {
        lstBeforeUploadEventListener.add(pListener);
    }

    public void addImageEventListener(ImageEventListener pListener) {
        lstImageEventListener.add(pListener);
    }

    public void addAfterUploadEventListener(AfterUploadEventListener pListener) {
        lstAfterUploadEventListener.add(pListener);
    }

    /**
     * If a listener throws, the loop stops there: later listeners are not called and the exception
     * reaches the caller.
     */
    public void beforeUploadEventExec(EventVo pVo) {
        for (BeforeUploadEventListener listener : lstBeforeUploadEventListener) {
            listener.beforeUploadEvent(pVo);
        }
    }

    public void imageEventExec(EventVo pVo) {
        for (ImageEventListener listener : lstImageEventListener) {
            listener.imageEvent(pVo);
        }
    }

    public void afterUploadEventExec(EventVo pVo) {
        for (AfterUploadEventListener listener : lstAfterUploadEventListener) {
            listener.afterUploadEvent(pVo);
        }
    }
}
