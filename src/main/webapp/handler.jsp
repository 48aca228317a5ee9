<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.galvilio.keditor.RAONKHandler, com.galvilio.keditor.event.EventClass" %><%
RAONKHandler handler = new RAONKHandler();
handler.settingVo.setDebugMode(true, "C");
handler.settingVo.setVirtualPath("/upload");
handler.settingVo.setConfigPhysicalPath(application.getRealPath("/config"));

EventClass event = new EventClass();

String strResult = handler.Process(request, response, application, event);
if (!strResult.equals("")) {
    out.print(strResult);
}
%>