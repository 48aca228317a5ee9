/*
 * Exercises the handler's request front end. It covers the c00 greeting and how the reply is
 * wrapped depending on the Referer's origin, and the three ways parameters can arrive encoded. It
 * also checks the FAIL replies for a missing or unknown command, the empty replies for the r
 * control and for OPTIONS, and reading parameters before Process. Finally it checks where debug
 * output goes in modes C and L. Requests come from HandlerTestBase's builders and replies are
 * unwrapped with its decode.
 */
package com.galvilio.keditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.util.CommonUtils;
import com.galvilio.keditor.util.StaticVariables;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RAONKHandlerTest extends HandlerTestBase {

    @Test
    public void handlerCheckAnswersHello() throws Exception {
        // The expected greeting ends with the version constant from StaticVariables, so it follows
        // that constant rather than a fixed string.
        String strHello = "Hello RAONK 2018-" + StaticVariables.strServerVersion;
        assertEquals("<RAONK>" + strHello + "</RAONK>", process(post("kc", "c00")));

        // another host gets the reply inside a page that hands it on by postMessage
        handler = new RAONKHandler();
        MockHttpServletRequest request = post("kc", "c00");
        request.removeHeader("Referer");
        request.addHeader("Referer", "http://other.example/editor.html");
        String strReply = process(request);
        // From a foreign origin the reply is an HTML page: the greeting sits in its body and a
        // script hands it on with postMessage, with no <RAONK> wrapper.
        assertTrue(strReply, strReply.startsWith("<html>") && strReply.contains("window.postMessage") && strReply.contains("<body>" + strHello + "</body>"));

        // without a Referer the origin is unknown: the page too
        request.removeHeader("Referer");
        // The same request is sent again with no Referer at all, and it still gets the page form.
        strReply = process(request);
        assertTrue(strReply, strReply.startsWith("<html>") && strReply.contains("<body>" + strHello + "</body>"));

        // https on its default port: the referrer names no port, and the host is the same
        request = post("kc", "c00");
        request.setScheme("https");
        request.setServerPort(443);
        request.removeHeader("Referer");
        request.addHeader("Referer", "https://localhost/editor.html");
        assertEquals("<RAONK>" + strHello + "</RAONK>", process(request));
    }

    @Test
    public void encodedParametersReachTheCommand() throws Exception {
        configHandler();
        String strConfig = "<config><a>1</a></config>";

        // the whole request inside the k00 block
        assertEquals(strConfig, decode(process(post("k00", getEncryptString("kc\fc06" + StaticVariables.strVertical + "k14\fconfig.xml")))));

        // k01 "0": the plain values are URL-decoded once more
        configHandler();
        // config%2Exml names the file only after a second URL decoding, which k01 0 turns on.
        assertEquals(strConfig, decode(process(post("kc", "c06", "k14", "config%2Exml", "k00", getEncryptString("k01\f0")))));

        // k01 "1": the plain values are decrypted
        configHandler();
        // With k01 1 the plain k14 value is read as ciphertext, so it is sent encrypted.
        assertEquals(strConfig, decode(process(post("kc", "c06", "k14", getEncryptString("config.xml"), "k00", getEncryptString("k01\f1")))));
    }

    @Test
    public void missingOrWrongCommandAndControls() throws Exception {
        // With no kc parameter at all, the reply is a FAIL whose payload is the message below.
        String strReply = process(post());
        assertTrue(strReply.startsWith("<RAONK>[FAIL]"));
        assertEquals("Command value is null", decode(strReply));

        handler = new RAONKHandler();
        assertEquals("Wrong command value", decode(process(post("kc", "c99"))));

        handler = new RAONKHandler();
        // Any r parameter makes the handler answer an empty string, even for a valid command.
        assertEquals("", process(post("kc", "c00", "r", "test")));

        MockHttpServletRequest options = post("kc", "c00");
        options.setMethod("OPTIONS");
        // This reuses the handler from the r request, and an OPTIONS request also gets an empty
        // reply.
        assertEquals("", process(options));

        // getCustomErrorMessage builds the same wrapped, encrypted FAIL reply without a request,
        // so decode reads it back.
        strReply = handler.getCustomErrorMessage("No room left");
        assertTrue(strReply.startsWith("<RAONK>[FAIL]") && strReply.endsWith("</RAONK>"));
        assertEquals("No room left", decode(strReply));
    }

    @Test
    public void pageReadsParametersBeforeProcess() throws Exception {
        MockHttpServletRequest request = post("kc", "c00", "one", "x");
        request.addParameter("many", "1", "2");
        // initParameter lets a page read parameters before Process; the last assertion shows that
        // Process still works on the same request afterwards.
        handler.initParameter(request);

        assertArrayEquals(new String[] {"x"}, handler.getParameterValue("one"));
        assertArrayEquals(new String[] {"1", "2"}, handler.getParameterValue("many"));
        // An unknown name gives null, not an empty array.
        assertNull(handler.getParameterValue("none"));
        assertTrue(process(request).contains("Hello"));
    }

    @Test
    public void debugLogGoesToConsoleOrLog4j() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Debug mode C prints to standard output, so System.out is swapped for a buffer and
        // restored in finally even if the call throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            handler.settingVo.setDebugMode(true, "C");
            process(post("kc", "c99"));
        } finally {
            System.setOut(console);
        }
        assertTrue(captured.toString("UTF-8"), captured.toString("UTF-8").contains("ERROR : Wrong command value - Command c99"));

        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Mode L logs through log4j's logger for CommonUtils. The appender captures that output
        // and is removed in finally so it does not collect output from later tests.
        Logger.getLogger(CommonUtils.class).addAppender(appender);
        try {
            handler = new RAONKHandler();
            handler.settingVo.setDebugMode(true, "L");
            process(post("kc", "c99"));
        } finally {
            Logger.getLogger(CommonUtils.class).removeAppender(appender);
        }
        // The console line reads "ERROR : ", while log4j's SimpleLayout writes "ERROR - " before
        // the same message.
        assertTrue(log.toString(), log.toString().contains("ERROR - Wrong command value - Command c99"));
    }
}
