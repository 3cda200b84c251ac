/*
 * Checks NluHelper answers that come from a semantic resource written as key=answer lines. ask
 * clears the answers, starts a request and waits on the main looper for the first listener call.
 * It returns that answer parsed as JSON, or null for noResponse.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NluHelperTest extends HelperFixture {
	private final List<String> answers = new CopyOnWriteArrayList<>();

	private JSONObject ask(NluHelper nlu, String text) throws Exception {
		answers.clear();
		assertTrue(nlu.start(text));
		waitFor(() -> !answers.isEmpty());
		return answers.get(0).equals("none") ? null : new JSONObject(answers.get(0));
	}

	@Test
	public void answersFromTheSemanticResource() throws Exception {
		// Two entries. The second entry's key holds double quotes and a backslash, to check that
		// such characters come back intact in rec.
		String lines = "天气=今天晴\nsay \"hi\" \\=hello back\n";
		write("cldsemdlg.v.0.7.bin", lines, "localsemdlg.bin", lines);
		NluHelper nlu = NluHelper.getInstance(app);
		nlu.setListener(new NluHelper.GalretraNluListener() {
			public void getResult(String result) {
				answers.add(result);
			}

			public void noResponse() {
				answers.add("none");
			}
		});
		assertFalse(nlu.start("天气"));
		assertTrue(nlu.init(session, nlu.TYPE_NLU_CLOUND));

		// The key only has to occur inside the question, and rec echoes the whole input.
		JSONObject answer = ask(nlu, "明天天气怎么样");
		assertEquals("今天晴", answer.getJSONObject("dlg").getString("output"));
		assertEquals("明天天气怎么样", answer.getString("rec"));
		String quoted = "please say \"hi\" \\ now";
		answer = ask(nlu, quoted);
		assertEquals(quoted, answer.getString("rec"));
		assertEquals("hello back", answer.getJSONObject("dlg").getString("output"));
		assertEquals(null, ask(nlu, "nothing here"));
		// Even empty input must start and then end in noResponse.
		assertEquals(null, ask(nlu, ""));
		assertTrue(nlu.stop());

		// Each init form is accepted again on the same helper. The last one, the params string
		// with the local file, is the one queried.
		assertTrue(nlu.init(session, nlu.TYPE_NLU_LOCAL));
		assertTrue(nlu.init(session, nlu.TYPE_NLU_CLOUND, res + "/localsemdlg.bin"));
		assertTrue(nlu.init(session, "role=semdlg;cfg=" + res + "/localsemdlg.bin;"));
		assertEquals("今天晴", ask(nlu, "天气").getJSONObject("dlg").getString("output"));
		nlu.delete();
		// After delete, getInstance builds a new helper.
		assertNotSame(nlu, NluHelper.getInstance(app));
		NluHelper.getInstance(app).delete();
	}
}
