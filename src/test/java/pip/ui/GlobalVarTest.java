package pip.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalVarTest {

	@Test
	public void missingOrDeletedKeyReadsEmptyAndZero() {
		// GameState.cycleLoading calls getGlobalString("userName").startsWith(...) before any login.
		assertEquals("", GlobalVar.getGlobalString("userName"));
		assertEquals(0, GlobalVar.getGlobalInt("httpproxy"));
		GlobalVar.setGlobalValue("worldMap", "1");
		GlobalVar.deleteGlobalVar("worldMap");
		assertEquals("", GlobalVar.getGlobalString("worldMap"));
	}
}
