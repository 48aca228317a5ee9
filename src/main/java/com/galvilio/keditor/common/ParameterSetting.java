/*
 * Builds one map of request parameters from a servlet request. Run reads either a multipart body
 * or ordinary parameters, then applies the encrypted k00 parameter, whose entries are merged into
 * the map and whose k01 entry can URL-decode or decrypt the other values. A key seen once maps to
 * a String and a repeated key to a String[] in arrival order. For multipart requests the first
 * file part and its parser are stored under objPart and objParser, with the body left unread past
 * that part.
 */
package com.galvilio.keditor.common;

import com.galvilio.keditor.upload.multipartrequest.MultipartParser;
import com.galvilio.keditor.upload.multipartrequest.ParamPart;
import com.galvilio.keditor.upload.multipartrequest.Part;
import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.SettingVo;
import com.galvilio.keditor.util.StaticVariables;
import com.galvilio.util.RaonUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ParameterSetting extends CommonUtils {

    private HttpServletRequest hsRequest = null;
    private SettingVo settingVo = null;
    /**
     * Values are String or String[]; the only other values are the Part and MultipartParser under
     * objPart and objParser.
     */
    private HashMap < String, Object > hmParameter = null;

    public ParameterSetting(HttpServletRequest pRequest, SettingVo pSettingVo) throws Exception {

        hmParameter = new HashMap < String, Object > ();

        this.hsRequest = pRequest;
        this.settingVo = pSettingVo;

    }

    //	초기화작업
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    public HashMap < String, Object > Run() throws Exception {

        // Either reader only adds to hmParameter, and parameterSettingExecute must run after it
        // because it reads k00 and rewrites values already in the map.
        boolean bIsMultipart = isMultipartContent(hsRequest);

        if (bIsMultipart) {

            initMultipart();

        } else {

            initNoneMultipart();

        }

        parameterSettingExecute();

        return hmParameter;

    }

    //	Multipart 작업
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private void initMultipart() throws Exception {

        if (hsRequest == null) {

            logExec(settingVo, "FATAL", "request cannot be null");
            throw new IllegalArgumentException("request cannot be null");

        }

        MultipartParser parser = new MultipartParser(hsRequest, true, true, "UTF-8");
        Part part;

        // Parameters the container already exposes are copied first and body parts are merged on
        // top, so a name in both becomes an array with the container value first.
        Map mMap = hsRequest.getParameterMap();
        Set sSet = mMap.entrySet();
        Iterator iIter = sSet.iterator();
        while (iIter.hasNext()) {

            Map.Entry entry = (Map.Entry) iIter.next();
            String key = (String) entry.getKey();
            String[] value = (String[]) entry.getValue();

            // One value is stored as a plain String and several as the array itself, e.g. ?a=1&a=2
            // stores ["1","2"].
            if (value.length > 1) {

                hmParameter.put(key, value);

            } else {

                hmParameter.put(key, value[0]);

            }

        }

        // Reading stops at the first file part so its content stays in the stream for whoever uses
        // objPart; fields sent after the file are not added.
        while ((part = parser.readNextPart()) != null) {

            String sKeyName = part.getName();
            // A part without a name aborts the whole request with an IOException after logging.
            if (sKeyName == null) {

                logExec(settingVo, "FATAL", "Malformed input: parameter name missing (known Opera 7 bug)");
                throw new IOException("Malformed input: parameter name missing (known Opera 7 bug)");

            }

            if (part.isParam()) {

                ParamPart paramPart = (ParamPart) part;
                String sValue = paramPart.getStringValue();
                // A repeated name grows into an array: existing "x" plus "y" gives ["x","y"], then
                // "z" gives ["x","y","z"].
                if (hmParameter != null && hmParameter.get(sKeyName) != null) {

                    if (hmParameter.get(sKeyName) instanceof String) {

                        String[] value = {
                            (String) hmParameter.get(sKeyName)
                        };

                        //원래 값을 분배해서 새 스트링으로 저장한다.
                        String[] newValue = new String[2];
                        for (int i = 0, valueLen = value.length; i < valueLen; i++) {

                            newValue[i] = value[i];

                        }
                        newValue[1] = sValue;

                        hmParameter.put(sKeyName, newValue);

                    } else {

                        String[] value = (String[]) hmParameter.get(sKeyName);

                        //원래 값을 분배해서 새 스트링으로 저장한다.
                        String[] newValue = new String[value.length + 1];
                        for (int i = 0, valueLen = value.length; i < valueLen; i++) {

                            newValue[i] = value[i];

                        }
                        newValue[value.length] = sValue;

                        hmParameter.put(sKeyName, newValue);

                    }

                } else {

                    hmParameter.put(sKeyName, sValue);

                }

            } else if (part.isFile()) {

                hmParameter.put("objPart", part);
                hmParameter.put("objParser", parser);

                break;

            }

        }

    }

    //	Non Multi-part 작업
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private void initNoneMultipart() throws Exception {

        Map map = hsRequest.getParameterMap();
        Set set = map.entrySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            String key = entry.getKey().toString();
            String[] value = (String[]) entry.getValue();

            if (value.length > 1) {

                hmParameter.put(key, value);

            } else {

                hmParameter.put(key, value[0]);

            }

        }

    }

    //	입력받은 파라미터를 토대로 HashMap 을 셋팅한다.
    @SuppressWarnings({
        "rawtypes",
        "unchecked"
    })
    private void parameterSettingExecute() throws Exception {

        // k00 is taken out of the map first, so it is never merged, decoded or returned.
        String k00_strParameter = (String) hmParameter.get("k00");
        hmParameter.remove("k00");

        if (!RaonUtils.getNullOrEmpty(k00_strParameter)) {

            k00_strParameter = getDecryptString(k00_strParameter);
            // Inside each piece strFormfeed separates key from value; the -1 limit keeps a
            // trailing empty value, so a key followed by the separator yields that key with "".
            String[] spParam = k00_strParameter.split(StaticVariables.strVertical);

            for (int i = 0, spParamLen = spParam.length; i < spParamLen; i++) {

                if (!RaonUtils.getNullOrEmpty(spParam[i])) {

                    String[] spParamKeyValue = spParam[i].split(StaticVariables.strFormfeed, -1);

                    // Pieces without the separator are skipped, and any field after the second is
                    // ignored.
                    if (spParamKeyValue != null && spParamKeyValue.length >= 2) {

                        String paramKey = spParamKeyValue[0];
                        String paramValue = spParamKeyValue[1];

                        // k01 rewrites the values present when it is met: "0" URL-decodes them as
                        // UTF-8, "1" decrypts them, any other value leaves them. Entries added
                        // earlier from k00 are rewritten too, and later ones are not.
                        if (paramKey.equals("k01")) {

                            // The loop only puts to keys already present, which replaces a value
                            // without a structural change, so iterating keySet meanwhile does not
                            // throw ConcurrentModificationException.
                            Iterator < String > iterator = hmParameter.keySet().iterator();
                            while (iterator.hasNext()) {

                                String strKey = iterator.next();

                                // The command, the two multipart objects and raonk are never
                                // rewritten.
                                if (strKey.equals("kc") || strKey.equals("objPart")
                                    || strKey.equals("objParser") || strKey.equals("raonk")) {

                                    continue;

                                }

                                if (hmParameter.get(strKey) instanceof String) {

                                    String value = (String) hmParameter.get(strKey);

                                    if (paramValue.equals("0")) {

                                        hmParameter.put(strKey, URLDecoder.decode(value, "UTF-8"));

                                    } else if (paramValue.equals("1")) {

                                        hmParameter.put(strKey, getDecryptString(value));

                                    }

                                } else {

                                    // Array values are rewritten in place and put back under the
                                    // same key.
                                    String[] value = (String[]) hmParameter.get(strKey);
                                    for (int j = 0, valueLen = value.length; j < valueLen; j++) {

                                        if (paramValue.equals("0")) {

                                            value[j] = URLDecoder.decode(value[j], "UTF-8");

                                        } else if (paramValue.equals("1")) {

                                            value[j] = getDecryptString(value[j]);

                                        }

                                    }

                                    hmParameter.put(strKey, value);

                                }

                            }

                        }

                        // Every entry, k01 included, is then merged like a repeated field: a new
                        // key is added as a String, and an existing one grows into an array with
                        // the k00 value last.
                        if (hmParameter != null && hmParameter.get(paramKey) != null) {

                            if (hmParameter.get(paramKey) instanceof String) {

                                String[] value = {
                                    (String) hmParameter.get(paramKey)
                                };

                                String[] newValue = new String[2];
                                for (int j = 0, valueLen = value.length; j < valueLen; j++) {

                                    newValue[j] = value[j];

                                }
                                newValue[1] = paramValue;

                                hmParameter.put(paramKey, newValue);

                            } else {

                                String[] value = (String[]) hmParameter.get(paramKey);

                                String[] newValue = new String[value.length + 1];
                                for (int j = 0, valueLen = value.length; j < valueLen; j++) {

                                    newValue[j] = value[j];

                                }
                                newValue[value.length] = paramValue;

                                hmParameter.put(paramKey, newValue);

                            }

                        } else {

                            hmParameter.put(paramKey, paramValue);

                        }

                    }

                }

            }

        }

    }

}
