/*
 * Tests the game from a cold start under Robolectric. Most tests start their own PipActivity
 * through GameHost, and endGame runs after each test so threads and statics do not leak. They
 * cover start-up dialogs and menus, the activity life cycle, an incoming packet, and logic run
 * directly, such as key bits, collision and a script's wait.
 */
package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tordetix.android.GameActivity;
import com.tordetix.android.J2meTestRunner;
import com.tordetix.android.baidu5.PipActivity;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pip.io.UWAPSegment;
import pip.ui.GlobalVar;
import pip.ui.UIVM;
import pip.ui.VMUIManager;
import standin.GameServer;

/** The game from its start: PipActivity, the MIDlet, LoadingCanvas, World and the built-in UI scripts. */
@RunWith(J2meTestRunner.class)
public class GameStartTest {

	@After
	public void end() throws Exception {
		GameHost.endGame();
	}

	@Test
	public void startReachesTheGameMenu() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		assertNotNull(WuLin2MIDLet.instance);
		assertSame(World.instance, host.activity.curDisplay);
		assertTrue(VMUIManager.getUI("ui_gamemenu1").isMenuShown());
		// the event script GameEvent, loaded with loadEvent, holds the reserved bottom place
		assertTrue(VMUIManager.getEvent("GameEvent").isTransparent());
		assertFalse(VMUIManager.hasEvent());
	}

	@Test
	public void backOnTheGameMenuAsksAndCancelKeepsTheGame() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		host.activity.sendBackKeyDown();
		// Back does not finish at once but shows the exit question; cancelling must leave the game
		// menu on top.
		assertNotNull(GameHost.dialog("确定要退出游戏吗？"));
		GameHost.answer("确定要退出游戏吗？", "取消");
		assertFalse(host.activity.isFinishing());
		assertNull(GameHost.dialog("确定要退出游戏吗？"));
		assertEquals("ui_gamemenu1", VMUIManager.getTopUIName());
	}

	@Test
	public void startQuestionsSetMusicAndShortcutMark() throws Exception {
		GameHost host = new GameHost();
		// Both start questions are shown together, so either may be answered first.
		host.waitFor(() -> GameHost.dialog("是否开启音乐？") != null && GameHost.dialog("是否在桌面安装快捷方式？") != null);
		GameHost.answer("是否开启音乐？", "确认");
		GameHost.answer("是否在桌面安装快捷方式？", "取消");
		assertTrue(World.openMusic);
		// dealShortcut is set even after 取消, and shotcut_mark is stored.
		assertTrue(World.dealShortcut);
		assertNotNull(World.getData("shotcut_mark"));
		host.waitFor(() -> World.mainPlayer != null && World.mainPlayer.isPlaying());
	}

	@Test
	public void volumeKeysStepTheMusicStream() {
		PipActivity activity = Robolectric.buildActivity(PipActivity.class).create().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// One press up raises the music stream one step; two presses down then leave it one below
		// where it began.
		assertEquals(level + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(level - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Volume is the level as a percentage of maxVolume with integer division, e.g. level 5 of
		// 15 gives 33.
		assertEquals((level - 1) * 100 / GameActivity.maxVolume, PipActivity.Volume);
	}

	@Test
	public void recreatedFromSavedStateStartsTheGame() throws Exception {
		// what onSaveInstanceState leaves after a rotation
		Bundle saved = new Bundle();
		saved.putBoolean("HasStart", true);
		saved.putBoolean("screenChanged", true);
		GameHost host = new GameHost(saved);
		assertNotNull(host.activity.getHandler());
		host.waitForGameMenu();
	}

	@Test
	public void exitAfterARotationDestroysTheMIDlet() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		// The configuration change comes first, so finish and destroy follow a rotation.
		host.activity.onConfigurationChanged(host.activity.getResources().getConfiguration());
		host.activity.finish();
		// onDestroy ends with System.exit, which here throws instead
		System.setSecurityManager(new SecurityManager() {
			// Left empty so this manager refuses nothing but the exit during destroy.
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			host.controller.pause().stop().destroy();
			fail("no exit");
		} catch (SecurityException expected) {
		} finally {
			// Removed in finally so a failed destroy cannot leave the exit-refusing manager in
			// place for later tests.
			System.setSecurityManager(null);
		}
		// The MIDlet is gone although the exit was stopped, so it is released before System.exit
		// is reached.
		assertNull(host.activity.getMIDlet());
	}

	@Test
	public void mainMenuCommandReachesGameState() throws Exception {
		GameHost host = GameHost.onTestMap();
		// Cleared first so the 1 asserted below can only come from the main menu's command.
		World.titleFlag = 0;
		host.hold(-6);
		host.waitFor(() -> VMUIManager.hasUI("ui_mainmenu2") && VMUIManager.getUI("ui_mainmenu2").isMenuShown());
		// Fire picks the item focused when the menu opens.
		host.hold(-5);
		host.waitFor(() -> !VMUIManager.hasUI("ui_mainmenu2"));
		assertEquals(1, World.titleFlag);
	}

	@Test
	public void packet46OpensTheBattleScreen() throws Exception {
		GameHost host = GameHost.onTestMap();
		// Reset so the assertions show that packet 46 itself set isInBattle.
		World.isInBattle = false;
		UWAPSegment battle = new UWAPSegment((short) 46);
		battle.writeInt(1);
		battle.writeBytes(GameServer.battleMonster());
		battle.flush();
		// addSegment only queues; the World loop handles the packet on a later frame, hence the
		// waitFor.
		GameState.addSegment(battle);
		host.waitFor(() -> VMUIManager.getUI("ui_battle2") != null);
		assertTrue(World.isBattle);
		assertTrue(World.isInBattle);
		assertEquals(0, World.nowBattle);
	}

	@Test
	public void keyBitsTwoPerKey() {
		// Key k owns bits 2k and 2k+1: 0x300000 sets bits 20 and 21, key 10's pair, and counts
		// with false; 0x40000 sets only bit 18, key 9's lower bit, which counts with true but not
		// with false.
		World.keyFlag = 0x300000L;
		assertTrue(World.isKeyPressed(10, false));
		assertFalse(World.isKeyPressed(9, false));
		World.keyFlag = 0x40000L;
		assertTrue(World.isKeyPressed(9, true));
		assertFalse(World.isKeyPressed(9, false));
	}

	@Test
	public void collisionAtTheMapEdgeAndABlockedTile() throws Exception {
		GameHost.onTestMap();
		// left from x=4: 4 pixels left before the edge
		assertEquals(4, World.instance.collisionMap(-4, 0, 8, 16, 2, 8, 4, 0));
		// right along row 2 up to tile 3 (x 48..63), which is blocked
		assertEquals(8, World.instance.collisionMap(40, 32, 8, 16, 3, 8, 32, 32));
		// One pixel further right, at 41, no movement is left.
		assertEquals(0, World.instance.collisionMap(41, 32, 8, 16, 3, 1, 40, 32));
	}

	@Test
	public void scriptWaitsForContinueProcess() throws Exception {
		UIVM vm = new UIVM(null);
		// Label 0 waits, then sets waited from waitResult followed by 1.
		vm.init("@0\nwait\nset waited|${waitResult}1\n".getBytes("UTF-8"));
		// Deleted first so a value left by another test cannot fake the result.
		GlobalVar.deleteGlobalVar("waited");
		vm.execute(0);
		// A second execute while waiting sets nothing, and continueProcess alone does not either;
		// only the execute after it finishes the set.
		vm.execute(1);
		assertEquals("", GlobalVar.getGlobalString("waited"));
		vm.continueProcess(1);
		assertEquals("", GlobalVar.getGlobalString("waited"));
		vm.execute(1);
		assertEquals("1", GlobalVar.getGlobalString("waited"));
	}
}
