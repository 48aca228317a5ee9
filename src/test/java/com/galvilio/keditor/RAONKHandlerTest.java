package com.galvilio.keditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.util.StaticVariables;

import org.junit.Test;

public class RAONKHandlerTest extends HandlerTestBase {

    @Test
    public void handlerCheckAnswersHello() throws Exception {
        assertEquals("<RAONK>Hello RAONK 2018-" + StaticVariables.strServerVersion + "</RAONK>", process(post("kc", "c00")));
    }
}
