package com.garsavex.network.api;

import static org.junit.Assert.assertEquals;

import com.garsavex.TestGuides;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The package deals' "uses left" lines, as the parser hands their text over in pieces. */
@RunWith(RobolectricTestRunner.class)
public class UsesLeftResponseTest {

    @Test
    public void keepsEachLineWholeWhenItsTextComesInPieces() throws Exception {
        BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // the parser ends a piece of text at each entity
        http.setEntity(new StringEntity("<response status=\"OK\"><list>Coast &amp; isles: 2 free guide downloads left</list>"
                + "<list>City pass: 1 free guide download left</list></response>", "UTF-8"));
        UsesLeftResponse response = new UsesLeftRequest(TestGuides.context(), TestGuides.language(), null).buildResponse(http, null);
        response.parse();
        assertEquals(Arrays.asList("Coast & isles: 2 free guide downloads left", "City pass: 1 free guide download left"),
                response.getUsesLeft());
    }
}
