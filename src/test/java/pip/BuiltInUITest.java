package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tordetix.android.J2meTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import pip.ui.GlobalVar;
import pip.ui.VMUI;
import pip.ui.VMUIManager;

/** The bag and the role's page of the main menu, with what the stand-in server's roles carry. */
@RunWith(J2meTestRunner.class)
public class BuiltInUITest {

	@After
	public void end() throws Exception {
		// Ends the game each test starts, also when the test fails.
		GameHost.endGame();
	}

	/** The UI opened from the main menu's command, once its menu titled title shows. */
	static VMUI open(GameHost host, String command, String id, String title) throws Exception {
		host.mainMenu(command);
		host.waitFor(() -> VMUIManager.hasUI(id) && VMUIManager.getUI(id).isMenuShown());
		VMUI ui = VMUIManager.getUI(id);
		assertEquals(title, ui.menu.title);
		return ui;
	}

	/** Picks item of ui's menu; waits for its next menu titled title. */
	static void pick(GameHost host, VMUI ui, String item, String title) throws Exception {
		host.pick(ui.menu, item);
		// ui.menu can be null between menus, so it is checked before its title is read.
		host.waitFor(() -> ui.menu != null && title.equals(ui.menu.title));
	}

	@Test
	public void bagListsTheItemsAndAnItemsDescriptionArrives() throws Exception {
		GameHost host = new GameHost();
		host.login();
		// The title includes the money as StaticUtils formats it, so it is built from the player's
		// money rather than written out.
		VMUI bag = open(host, "背包", "ui_ItemBag_Android", "背包 金钱：" + StaticUtils.getMoneyString(World.player.pd.money));
		pick(host, bag, "道具", "道具");
		assertArrayEquals(new Object[] { "金创药 x5", "回气丹 x3" }, bag.menu.items);
		host.pick(bag.menu, "回气丹 x3");
		// Waits for both the description variable and the message. The same text is then also on
		// the player's second basic item.
		host.waitFor(() -> "恢复50点内力".equals(GlobalVar.getGlobalString("desc")) && bag.isMessageShown());
		assertEquals("恢复50点内力", ((GameItem) World.player.pd.basicItems.elementAt(1)).desc);
	}

	@Test
	public void rolePageShowsAttributesAndASkillsDescription() throws Exception {
		GameHost host = new GameHost();
		host.login();
		VMUI page = open(host, "人物", "ui_person", "逍遥子");
		host.pick(page.menu, "属性");
		host.waitFor(() -> page.isMessageShown());
		assertEquals("10", GlobalVar.getGlobalString("level"));
		assertEquals("15", GlobalVar.getGlobalString("str"));
		// career 0's attack 20 and the worn 铁剑's 20
		assertEquals("40", GlobalVar.getGlobalString("atkMax"));
		// After this hold, the wait expects the page's menu to show again before 技能 is picked.
		host.hold(-5);
		host.waitFor(() -> page.isMenuShown());
		pick(host, page, "技能", "技能");
		assertArrayEquals(new Object[] { "剑气斩 1级", "回春术 1级" }, page.menu.items);
		host.pick(page.menu, "剑气斩 1级");
		host.waitFor(() -> "以剑气伤敌，造成法术伤害".equals(GlobalVar.getGlobalString("skillText")) && page.isMessageShown());
	}
}
