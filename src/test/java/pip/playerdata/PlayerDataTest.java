/*
 * Builds the player, item, pet and skill records field by field, in the order the readers take
 * them, and wraps them in packets 8, 94 and 343. Each packet goes through GameState.cycleSegment,
 * and the tests then check PlayerData, the pets and the events. Every test starts with login,
 * which sends packet 8 and fills World.player and its PlayerData; the later packets only update
 * that state. If a reader's field order changes, these helpers must change with it, or every later
 * field is read out of place.
 */
package pip.playerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.J2meTestRunner;

import pip.GameEvent;
import pip.GameItem;
import pip.GameState;
import pip.Skill;
import pip.World;
import pip.WuLin2MIDLet;
import pip.io.UWAPSegment;

/** Packets 8 (role logged in) and 94 (items and attributes) read through GameState.cycleSegment. */
@RunWith(J2meTestRunner.class)
public class PlayerDataTest {

	/** Item record head (PlayerData.readItemsData). */
	static void itemHead(DataOutputStream o, int itemId, int uuid, String name, int count) throws IOException {
		// Order: id, instance uuid, name and count, then a flag, a short, an int and a byte, which
		// these tests leave at fixed values.
		o.writeInt(itemId);
		o.writeInt(uuid);
		o.writeUTF(name);
		o.writeInt(count);
		o.writeBoolean(false);
		o.writeShort(1);
		o.writeInt(8);
		o.writeByte(0);
	}

	/** Equipment record: slot, durability, repair fee, one property. */
	static void weapon(DataOutputStream o, int uuid, int durability) throws IOException {
		// Item 500 in slot 7 with one property, 122, worth 40; the login test counts that 40 on
		// top of a base of 30 and expects 70.
		itemHead(o, 500, uuid, "铁剑", 1);
		o.writeByte(7);
		o.writeShort(durability);
		o.writeInt(30);
		o.writeByte(1);
		o.writeByte(122); // patk min
		o.writeInt(40);
	}

	static byte[] playerBlob() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(1); // career
		o.writeByte(1); // sex
		o.writeShort(12); // level
		o.writeInt(300); // exp
		o.writeInt(1000); // upLevelExp
		o.writeShort(2); // learnPoint
		// Five stats, 10 to 14.
		for (int i = 0; i < 5; i++)
			o.writeInt(10 + i); // str vit agi int spi
		o.writeInt(50); // hp
		o.writeInt(20); // mp
		o.writeInt(777); // money
		o.writeUTF("青龙帮");
		o.writeByte(2);
		o.writeUTF("侠客");
		o.writeInt(90); // restValue
		// One worn item, the weapon, at durability 100; the durability block of packet 94 later
		// drops it to 0.
		o.writeShort(1); // worn
		weapon(o, 1, 100);
		// One usable item, id 20 with count 3; the int 4 after its first extra byte is read back
		// as the first value of its first item effect.
		o.writeShort(1); // usable items
		itemHead(o, 20, 2, "金疮药", 3);
		o.writeByte(1);
		o.writeInt(4);
		o.writeShort(1);
		o.writeByte(100);
		o.writeByte(0);
		o.writeInt(0);
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(1);
		o.writeShort(0); // task items
		o.writeShort(0); // extended items
		o.writeShort(0); // equipment in bag
		// Same layout as PushedPlayerDataTest.skills: no table, one learned skill 1001 at level 3,
		// and no skill infos.
		o.writeBoolean(false); // skill block: no table
		o.writeShort(1);
		o.writeShort(1001);
		o.writeShort(3);
		o.writeByte(0);
		return b.toByteArray();
	}

	/** PetData record (PetData.readPetData) without equipment or skills. */
	static void petRecord(DataOutputStream o, int id, int instance, String name) throws IOException {
		o.writeInt(id);
		o.writeInt(instance);
		o.writeUTF(name);
		o.writeShort(3);
		for (int i = 0; i < 10; i++)
			o.writeInt(5); // 5 stats, learnPoint, exp, upLevelExp, hp, mp
		o.writeShort(0); // no equipment
		o.writeBoolean(true);
		o.writeByte(0);
		o.writeInt(6); // pngId
		o.writeBoolean(false); // skills
		o.writeShort(0);
		o.writeByte(0);
		o.writeShort(0); // splash
		o.writeByte(0);
	}

	static byte[] petBlob() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The current id and instance, 9 and 91, match the record below, so petCurrent is set from
		// it and shares its PetData.
		o.writeInt(9); // current pet id
		o.writeInt(91); // current instance
		o.writeInt(1);
		petRecord(o, 9, 91, "小白");
		return b.toByteArray();
	}

	static void login() throws IOException {
		// A fresh MIDlet and fresh properties are made before the packet, so each test starts from
		// new ones.
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
		UWAPSegment s = new UWAPSegment((short) 8);
		s.writeInt(4321);
		s.writeString("李逍遥");
		s.writeInt(0);
		s.writeShort((short) 0x11);
		s.writeShort((short) 64);
		s.writeShort((short) 96);
		s.writeBytes(playerBlob());
		s.writeInt(55);
		s.writeInt(99);
		s.writeString("");
		s.writeBytes(petBlob());
		s.writeInt(0x01010005); // mount: flyType 1, frame type 1, icon 5
		// Offset packed as x << 16 | y, here x 3 and y 12 (196620); the test checks flyOffsetY 12.
		s.writeInt(3 << 16 | 12);
		s.writeByte((byte) 2);
		// Read into unionCredit, which the first test expects to be 400.
		s.writeInt(400);
		s.flush();
		// Handled before the call returns, so the assertions can follow at once.
		GameState.cycleSegment(s);
	}

	@Test
	public void packet8FillsPlayerBagsSkillsAndPets() throws Exception {
		login();
		PlayerData pd = World.player.pd;
		assertEquals("李逍遥", World.player.name);
		assertEquals(4321, pd.id);
		assertEquals(12, pd.level);
		assertEquals(777, pd.money);
		assertEquals("青龙帮", pd.tongName);
		assertEquals(3, GameState.getSkillLevel(1001));
		// the worn weapon's min attack counts: base 30 for career 1, +40
		assertEquals(70, pd.getAttribute(BaseData.ATTR_PATK_MIN));
		GameItem drug = (GameItem) pd.basicItems.elementAt(0);
		assertEquals(3, pd.getItemCount(20));
		assertEquals(4, ((int[]) drug.bii.itemEffect.elementAt(0))[0]);
		assertEquals("小白", World.player.petCurrent.name);
		assertSame(pd.getPet(9, 91), World.player.petCurrent.pd);
		assertEquals(1, World.player.flyType);
		assertEquals(12, World.player.flyOffsetY);
		assertEquals(400, pd.unionCredit);
	}

	@Test
	public void packet94UpdatesAttributesBagAndDurability() throws Exception {
		login();
		PlayerData pd = World.player.pd;
		World.systemOption[10] = 1;
		// Cleared so that the gain and level-up events checked at the end can only come from this
		// packet.
		GameEvent.events.removeAllElements();
		int atk = pd.getAttribute(BaseData.ATTR_PATK_MIN);

		ByteArrayOutputStream attr = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(attr);
		// Block 1, attributes: two updates, level to 13 and exp from 300 to 350; the gain of 50
		// becomes the "经验 +50" notice.
		o.writeByte(1);
		o.writeByte(2);
		o.writeByte(PlayerData.UPD_LEVEL);
		o.writeInt(13);
		o.writeByte(PlayerData.UPD_EXP);
		o.writeInt(350);
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		o = new DataOutputStream(items);
		// Block 2, items: one record for item 20 whose count of -3 cancels the 3 held, leaving
		// none in the bag.
		o.writeByte(2);
		o.writeShort(1);
		itemHead(o, 20, 2, "金疮药", -3); // all used up
		o.writeByte(0);
		ByteArrayOutputStream dura = new ByteArrayOutputStream();
		o = new DataOutputStream(dura);
		// Block 8, durability: one entry for item 500, uuid 1, set to 0.
		o.writeByte(8);
		o.writeByte(1);
		o.writeInt(500);
		o.writeInt(1);
		o.writeShort(0);

		ByteArrayOutputStream store = new ByteArrayOutputStream();
		o = new DataOutputStream(store);
		// Block 11, storage: two records, each after a type byte (3 for the weapon, 1 for the
		// letter); the weapon is sent first but the letter is stored first.
		o.writeByte(11);
		o.writeShort(2);
		o.writeByte(3);
		weapon(o, 8, 50);
		o.writeByte(1);
		itemHead(o, 30, 9, "信", 1);

		UWAPSegment s = new UWAPSegment((short) 94);
		// The second byte gives the number of blocks that follow: 4 here, 1 in the pet test.
		s.writeByte((byte) 0);
		s.writeByte((byte) 4);
		s.writeBytes(attr.toByteArray());
		s.writeBytes(items.toByteArray());
		s.writeBytes(dura.toByteArray());
		s.writeBytes(store.toByteArray());
		s.flush();
		GameState.cycleSegment(s);

		assertEquals(13, pd.level);
		assertEquals(0, pd.getItemCount(20));
		assertTrue(pd.basicItems.isEmpty());
		// the worn-out weapon no longer counts
		assertTrue(pd.getAttribute(BaseData.ATTR_PATK_MIN) < atk);
		assertEquals(0, pd.playerEquips[7].currentDurability);
		// storage is ordered by item type
		assertEquals(30, ((GameItem) pd.storageItems.elementAt(0)).itemId);
		assertEquals(500, ((GameItem) pd.storageItems.elementAt(1)).itemId);
		// "you got" notice with the 50 exp gained, then the level-up event
		assertEquals("经验 +50", ((String[]) GameEvent.getEvent(GameEvent.TYPE_GAIN).odata[0])[0]);
		assertTrue(GameEvent.getEvent(GameEvent.TYPE_LEVEL_UP) != null);
	}

	@Test
	public void packet94AddsAPetAndPacket343GivesItSkills() throws Exception {
		login();
		PlayerData pd = World.player.pd;
		ByteArrayOutputStream pets = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(pets);
		// Block 21, pets: two records; instance 91 replaces the existing pet, so the count ends at
		// 2, not 3.
		o.writeByte(21);
		o.writeInt(2);
		petRecord(o, 9, 91, "小黑"); // replaces the pet of the same instance
		petRecord(o, 4, 41, "阿花");
		UWAPSegment s = new UWAPSegment((short) 94);
		s.writeByte((byte) 0);
		s.writeByte((byte) 1);
		s.writeBytes(pets.toByteArray());
		s.flush();
		GameState.cycleSegment(s);
		assertEquals(2, pd.petItems.size());
		assertEquals("小黑", pd.getPet(9, 91).name);

		ByteArrayOutputStream skills = new ByteArrayOutputStream();
		o = new DataOutputStream(skills);
		o.writeBoolean(false);
		o.writeShort(1);
		o.writeShort(1002);
		o.writeShort(2);
		o.writeByte(0);
		s = new UWAPSegment((short) 343);
		// Packet 343 names the pet by id 4 and instance 41, then carries a skill block that gives
		// it skill 1002 at level 2.
		s.writeBoolean(true);
		s.writeInt(4);
		s.writeInt(41);
		s.writeBytes(skills.toByteArray());
		s.flush();
		GameState.cycleSegment(s);
		assertEquals(1002, pd.getPet(4, 41).playerSkills[0][0]);
	}

	@Test
	public void hpAndMpStopAtTheirMaximumUnderAPercentBonus() throws Exception {
		login();
		PlayerData pd = World.player.pd;
		// as a buff of unit 1 (percent) on HP and MP leaves them
		pd.attrAddPercent[BaseData.ATTR_HP] = 100;
		pd.attrAddPercent[BaseData.ATTR_MP] = 100;
		// Adding far more than the maximum must stop at HPMAX and MPMAX even with the 100 percent
		// bonus in place.
		pd.addHp(100000);
		pd.addMp(100000);
		assertEquals(pd.getAttribute(BaseData.ATTR_HPMAX), pd.getAttribute(BaseData.ATTR_HP));
		assertEquals(pd.getAttribute(BaseData.ATTR_MPMAX), pd.getAttribute(BaseData.ATTR_MP));
	}

	@Test
	public void aBuffLoweringHpAndMpLowersThemForGood() throws Exception {
		login();
		PlayerData pd = World.player.pd;
		Skill poison = new Skill();
		// Two buff effects, -30 HP and -5 MP, stored under skill 1201 so that addBuffEffect can
		// find them in skillTable.
		poison.buff_effect = new short[][] { { Skill.addBuffEffect((short) 0, BaseData.ATTR_HP, (short) -30, (short) 0, (short) 0),
				Skill.addBuffEffect((short) 0, BaseData.ATTR_MP, (short) -5, (short) 0, (short) 0) } };
		pd.skillTable.put(new Integer(1201), poison);
		int hp = pd.getAttribute(BaseData.ATTR_HP), mp = pd.getAttribute(BaseData.ATTR_MP);
		pd.addBuffEffect(1201, 1, 1);
		assertEquals(hp - 30, pd.getAttribute(BaseData.ATTR_HP));
		assertEquals(mp - 5, pd.getAttribute(BaseData.ATTR_MP));
		// rebuilding the bonuses (a change of equipment) keeps the loss
		pd.reCalculateAttributes(false);
		assertEquals(hp - 30, pd.getAttribute(BaseData.ATTR_HP));
	}
}
