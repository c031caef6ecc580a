package pip;

import java.util.Hashtable;

/**
 * One item instance the player holds (bag, storage, worn or pet equipment). Template data shared
 * by all instances of an item id is in bii (BasicItemInfo); the record layout is read by
 * PlayerData.readItemsData. The description is fetched on demand with request 101.
 */
public class GameItem {

	/** 请求序号到物品的映射，描述返回时取出 */
	public static Hashtable requestDescMap = new Hashtable();

	/** -1 empty equipment slot, 0 usable, 1 task, 2 extended, 3 equipment */
	public byte type;
	public int itemId;
	/** instance uuid */
	public int id;
	public String name = "";
	public int count = 1;
	public boolean bind;
	public short requiredLevel;
	/** 8: usable in battle (Skill.getBattleItemCount) */
	public int useBound;
	/** cooldown groups */
	public byte[] cdcase = new byte[0];
	/** equipment slot 0..11 (7 = weapon) */
	public byte equipType;
	public short currentDurability;
	public int repairFee;
	public String desc;
	/** 1 once the description has arrived */
	public int download_desc_state;
	public BasicItemInfo bii;
	/** equipment properties: ids 1..37 attribute bonuses, 120 pdef, 121/122 patk max/min, 125/126 matk max/min */
	public byte[] propIds = new byte[0];
	public int[] propValues = new int[0];

	public GameItem(byte type) {
		this.type = type;
	}

	/** Placeholder for an empty equipment slot. */
	public static GameItem createNullEquip(byte slot) {
		GameItem item = new GameItem((byte) -1);
		item.equipType = slot;
		item.count = 0;
		return item;
	}

	public int getPropertiesValue(byte propId) {
		for (int i = 0; i < propIds.length; i++) {
			if (propIds[i] == propId) {
				return propValues[i];
			}
		}
		return 0;
	}

	/**
	 * Asks the server for this item's description: request 101 {byte 1, int itemId, int uuid,
	 * byte 2}; the answer, packet 102 kind 1, is matched by serial in getItemFromRequestMap.
	 */
	public void requestDesc() {
		int serial = World.sendRequest((short) 101, new Object[] { new Byte(GameState.DESCTYPE_ITEM),
				new Integer(itemId), new Integer(id), new Byte((byte) 2) }, false, false);
		if (serial != -1) {
			desc = "读取中...";
			requestDescMap.put(new Integer(serial), this);
		}
	}

	public static GameItem getItemFromRequestMap(int serial) {
		return (GameItem) requestDescMap.remove(new Integer(serial));
	}
}
