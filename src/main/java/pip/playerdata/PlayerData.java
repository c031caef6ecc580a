package pip.playerdata;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import pip.BasicItemInfo;
import pip.GameItem;
import pip.StaticUtils;
import pip.World;
import pip.sprite.PetSprite;

/**
 * The logged-in player's data: stats (BaseData), money, guild, bags, storage and pets, decoded
 * from the blobs of packets 8/10 (initPlayerData, readPetData) and 94 (the read and update
 * methods). All numbers are big-endian as written by java.io.DataOutputStream; UTF is writeUTF.
 */
public class PlayerData extends BaseData {

	/** name carried by packet 94 kind 25 */
	public static String upCountName = "";

	/** item id -> the BasicItemInfo shared by all instances of that item */
	private static Hashtable basicInfos = new Hashtable();

	private static final String[] TONG_DUTY_NAME = { "帮众", "精英", "长老", "副帮主", "帮主" };

	public int money;
	public String tongName = "";
	public byte tongDuty;
	public String titleName = "";
	public byte union;
	public int unionCredit;
	/** 元气, paid out for healing before battle */
	public int restValue;
	public int runAwayTime;
	/** set when the level rises; GameState shows the level-up notice and clears it */
	public boolean isLevel;
	/** item in use in battle */
	public GameItem useItem;

	/** bag lists by item type: 0 usable, 1 task, 2 extended, 3 equipment */
	public Vector basicItems = new Vector();
	public Vector taskItems = new Vector();
	public Vector extendItems = new Vector();
	public Vector equipsInBag = new Vector();
	/** items gained since login (marked new in the bag) */
	public Vector newItems = new Vector();
	public Vector storageItems = new Vector();
	/** PetData */
	public Vector petItems = new Vector();

	/** update kinds of updateAttributes (keys besides the attribute ids 1..5, 23, 24) */
	public static final byte UPD_LEVEL = 0;
	public static final byte UPD_EXP = 38;
	public static final byte UPD_UPLEVELEXP = 39;
	public static final byte UPD_MONEY = 40;
	public static final byte UPD_LEARNPOINT = 48;

	public static String getTongDutyName(int duty) {
		if (duty < 0 || duty >= TONG_DUTY_NAME.length) {
			return "";
		}
		return TONG_DUTY_NAME[duty];
	}

	/**
	 * Player blob of packets 8 and 10, in this order:
	 * byte career (0..2), byte sex, short level, int exp, int upLevelExp, short learnPoint,
	 * 5 x int (str, vit, agi, int, spi), int hp, int mp, int money, UTF tongName, byte tongDuty,
	 * UTF titleName, int restValue,
	 * short nWorn + nWorn x item record of type 3 (readItemsData; placed by equipType),
	 * four bag lists, each short n + n x item record: usable (type 0), task (1), extended (2),
	 * equipment (3),
	 * skill block (BaseData.recieveSkill).
	 * relogin (packet 10) keeps the pets and the storage, which that packet does not carry.
	 */
	public void initPlayerData(String name, byte[] data, boolean relogin) {
		this.name = name;
		type = TYPE_PLAYER;
		basicItems.removeAllElements();
		taskItems.removeAllElements();
		extendItems.removeAllElements();
		equipsInBag.removeAllElements();
		newItems.removeAllElements();
		if (!relogin) {
			petItems.removeAllElements();
			storageItems.removeAllElements();
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			career = dis.readByte();
			sex = dis.readByte();
			level = dis.readShort();
			attributes[ATTR_LEVEL] = level;
			exp = dis.readInt();
			upLevelExp = dis.readInt();
			learnPoint = dis.readShort();
			for (int i = ATTR_STR; i <= ATTR_SPI; i++) {
				attributes[i] = dis.readInt();
			}
			attributes[ATTR_HP] = dis.readInt();
			attributes[ATTR_MP] = dis.readInt();
			money = dis.readInt();
			tongName = dis.readUTF();
			tongDuty = dis.readByte();
			titleName = dis.readUTF();
			restValue = dis.readInt();

			for (int i = 0; i < playerEquips.length; i++) {
				playerEquips[i] = GameItem.createNullEquip((byte) i);
			}
			int worn = dis.readShort();
			for (int i = 0; i < worn; i++) {
				GameItem item = readItemsData(dis, (byte) 3);
				playerEquips[item.equipType] = item;
			}
			readBasicItems(dis, false, 1);
			readTaskItems(dis, false, 1);
			readExtendItems(dis, false, 1);
			readEquItems(dis, false, 1);
			recieveSkill(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		reCalculateAttributes(false);
		if (World.player != null && World.player.pd == this) {
			World.player.name = name;
			if (sex >= 0 && sex < World.playerImage.length && World.playerImage[sex] != null) {
				World.player.img = World.playerImage[sex];
			}
		}
	}

	/**
	 * Pet blob of packet 8: int currentPetId, int currentInstanceId (0, 0 = no pet out), int n,
	 * n x PetData record (PetData.readPetData). An empty blob means no pets.
	 */
	public void readPetData(byte[] pets) throws IOException {
		petItems.removeAllElements();
		if (World.player != null && World.player.pd == this) {
			World.player.petCurrent = null;
		}
		if (pets == null || pets.length == 0) {
			return;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(pets));
		int curId = dis.readInt();
		int curInstance = dis.readInt();
		int n = dis.readInt();
		for (int i = 0; i < n; i++) {
			PetData pet = new PetData();
			try {
				pet.readPetData(dis);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
			petItems.addElement(pet);
		}
		PetData cur = getPet(curId, curInstance);
		if (cur != null && World.player != null && World.player.pd == this) {
			PetSprite ps = new PetSprite(World.player, TYPE_PET);
			ps.pd = cur;
			ps.id = cur.id;
			ps.instanceId = cur.instanceId;
			ps.rx = World.player.rx;
			ps.ry = World.player.ry;
			World.player.petCurrent = ps;
		}
	}

	/** Clears the "new" marks of the bag at login. */
	public void initAllBagItem() {
		newItems.removeAllElements();
	}

	public PetData getPet(int petId, int instanceId) {
		for (int i = 0; i < petItems.size(); i++) {
			PetData pet = (PetData) petItems.elementAt(i);
			if (pet.id == petId && pet.instanceId == instanceId) {
				return pet;
			}
		}
		return null;
	}

	/** Adds a pet, replacing the one with the same id and instance id. */
	public void addPet(PetData pet) {
		for (int i = 0; i < petItems.size(); i++) {
			PetData old = (PetData) petItems.elementAt(i);
			if (old.id == pet.id && old.instanceId == pet.instanceId) {
				petItems.setElementAt(pet, i);
				return;
			}
		}
		petItems.addElement(pet);
	}

	/**
	 * Packet 94 kind 1: byte n, n x (byte key, int newValue). Keys: 0 level, 1..5 str/vit/agi/int/spi,
	 * 23 hp, 24 mp, 38 exp, 39 upLevelExp, 40 money, 48 learnPoint. A rising level sets isLevel.
	 * Returns the exp and money gained for the "you got" notice as String[]{text, "exp"|"money"}.
	 */
	public Vector updateAttributes(DataInputStream dis) throws IOException {
		Vector gains = new Vector();
		boolean stats = false;
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			byte key = dis.readByte();
			int value = dis.readInt();
			switch (key) {
			case UPD_LEVEL:
				if (value > level) {
					isLevel = true;
				}
				level = (short) value;
				attributes[ATTR_LEVEL] = value;
				stats = true;
				break;
			case UPD_EXP:
				if (value > exp) {
					gains.addElement(new String[] { "经验 +" + (value - exp), "exp" });
				}
				exp = value;
				break;
			case UPD_UPLEVELEXP:
				upLevelExp = value;
				break;
			case UPD_MONEY:
				if (value > money) {
					gains.addElement(new String[] { "金钱 +" + StaticUtils.getMoneyString(value - money), "money" });
				}
				money = value;
				break;
			case UPD_LEARNPOINT:
				learnPoint = (short) value;
				break;
			default:
				if (key > 0 && key < ATTR_COUNT) {
					attributes[key] = value;
					stats = true;
				}
				break;
			}
		}
		// max HP/MP follow the level and stats
		if (stats) {
			reCalculateAttributes(false);
		}
		return gains;
	}

	/** Packet 94 kind 2: short n, n x item record of type 0 (see readItems). */
	public Vector readBasicItems(DataInputStream dis, boolean isNew, int mode) throws IOException {
		return readItems(dis, (byte) 0, isNew, mode);
	}

	public Vector readTaskItems(DataInputStream dis, boolean isNew, int mode) throws IOException {
		return readItems(dis, (byte) 1, isNew, mode);
	}

	public Vector readExtendItems(DataInputStream dis, boolean isNew, int mode) throws IOException {
		return readItems(dis, (byte) 2, isNew, mode);
	}

	public Vector readEquItems(DataInputStream dis, boolean isNew, int mode) throws IOException {
		return readItems(dis, (byte) 3, isNew, mode);
	}

	/**
	 * short n, n x item record of the given type. mode 1: the records are the items as they are
	 * (login); mode 2: count is the change (packet 94), see addItemToBag. isNew marks the items new
	 * in the bag. Returns the items gained (count > 0) for the "you got" notice.
	 */
	private Vector readItems(DataInputStream dis, byte type, boolean isNew, int mode) throws IOException {
		Vector gained = new Vector();
		int n = dis.readShort();
		for (int i = 0; i < n; i++) {
			GameItem item = readItemsData(dis, type);
			GameItem inBag = addItemToBag(item, mode, false);
			if (item.count > 0) {
				gained.addElement(item);
				if (isNew && inBag != null && !newItems.contains(inBag)) {
					newItems.addElement(inBag);
				}
			}
		}
		return gained;
	}

	/**
	 * Item record: int itemId, int uuid, UTF name, int count, boolean bind, short requiredLevel,
	 * int useBound, byte n + n bytes cdcase; then
	 * type 0 (usable): byte k, k x effect (int skillId, short skillLevel, byte hitRate,
	 * byte hasBuff, int buffId, byte buffLevel, byte attachProb, byte target);
	 * type 3 (equipment): byte equipType, short durability, int repairFee, byte k,
	 * k x (byte propertyId, int value);
	 * other types: nothing more.
	 */
	public static GameItem readItemsData(DataInputStream dis, byte itemType) throws IOException {
		GameItem item = new GameItem(itemType);
		item.itemId = dis.readInt();
		item.id = dis.readInt();
		item.name = dis.readUTF();
		item.count = dis.readInt();
		item.bind = dis.readBoolean();
		item.requiredLevel = dis.readShort();
		item.useBound = dis.readInt();
		item.cdcase = new byte[dis.readByte()];
		dis.readFully(item.cdcase);

		BasicItemInfo bii = (BasicItemInfo) basicInfos.get(new Integer(item.itemId));
		if (bii == null) {
			bii = new BasicItemInfo();
			basicInfos.put(new Integer(item.itemId), bii);
		}
		bii.type = itemType;
		bii.name = item.name;
		bii.requiredLevel = item.requiredLevel;
		item.bii = bii;

		if (itemType == 0) {
			bii.clearBuffEffect();
			int k = dis.readByte();
			for (int i = 0; i < k; i++) {
				bii.addBuffEffect(dis.readInt(), dis.readShort(), dis.readByte(), dis.readByte(),
						dis.readInt(), dis.readByte(), dis.readByte(), dis.readByte());
			}
		} else if (itemType == 3) {
			item.equipType = dis.readByte();
			item.currentDurability = dis.readShort();
			item.repairFee = dis.readInt();
			int k = dis.readByte();
			item.propIds = new byte[k];
			item.propValues = new int[k];
			for (int i = 0; i < k; i++) {
				item.propIds[i] = dis.readByte();
				item.propValues[i] = dis.readInt();
			}
		}
		return item;
	}

	private Vector bagOf(byte type) {
		switch (type) {
		case 0:
			return basicItems;
		case 1:
			return taskItems;
		case 2:
			return extendItems;
		default:
			return equipsInBag;
		}
	}

	/**
	 * Puts an item into its bag list (or storage). The same item is the same itemId and uuid.
	 * mode 1 replaces it or appends; mode 2 adds item.count to it (appending a new item with a
	 * positive count) and drops it when its count reaches 0. Returns the item now in the list,
	 * null if none.
	 */
	public GameItem addItemToBag(GameItem item, int mode, boolean toStorage) {
		Vector bag = toStorage ? storageItems : bagOf(item.type);
		int at = -1;
		for (int i = 0; i < bag.size(); i++) {
			GameItem old = (GameItem) bag.elementAt(i);
			if (old.itemId == item.itemId && old.id == item.id) {
				at = i;
				break;
			}
		}
		if (mode != 2) {
			if (at >= 0) {
				newItems.removeElement(bag.elementAt(at));
				bag.setElementAt(item, at);
			} else {
				bag.addElement(item);
			}
			return item;
		}
		if (at < 0) {
			if (item.count <= 0) {
				return null;
			}
			bag.addElement(item);
			return item;
		}
		GameItem old = (GameItem) bag.elementAt(at);
		old.count += item.count;
		if (old.count <= 0) {
			bag.removeElementAt(at);
			newItems.removeElement(old);
			return null;
		}
		return old;
	}

	/** Sorts by item type, then item id. */
	public void orderBag(Vector bag) {
		for (int i = 1; i < bag.size(); i++) {
			GameItem it = (GameItem) bag.elementAt(i);
			int j = i - 1;
			while (j >= 0) {
				GameItem o = (GameItem) bag.elementAt(j);
				if (o.type < it.type || (o.type == it.type && o.itemId <= it.itemId)) {
					break;
				}
				j--;
			}
			if (j + 1 != i) {
				bag.removeElementAt(i);
				bag.insertElementAt(it, j + 1);
			}
		}
	}

	/**
	 * Finds the held instance of item (same itemId and uuid): in the bag lists and, unless
	 * bagOnly, among the worn equipment and the pets' equipment. remove takes it out of the bag.
	 */
	public GameItem hasItem(GameItem item, boolean bagOnly, boolean remove) {
		Vector[] bags = { basicItems, taskItems, extendItems, equipsInBag };
		for (int b = 0; b < bags.length; b++) {
			for (int i = 0; i < bags[b].size(); i++) {
				GameItem it = (GameItem) bags[b].elementAt(i);
				if (it.itemId == item.itemId && it.id == item.id) {
					if (remove) {
						bags[b].removeElementAt(i);
						newItems.removeElement(it);
					}
					return it;
				}
			}
		}
		if (!bagOnly) {
			GameItem it = findEquip(playerEquips, item);
			for (int p = 0; it == null && p < petItems.size(); p++) {
				it = findEquip(((PetData) petItems.elementAt(p)).playerEquips, item);
			}
			return it;
		}
		return null;
	}

	private static GameItem findEquip(GameItem[] equips, GameItem item) {
		for (int i = 0; i < equips.length; i++) {
			GameItem it = equips[i];
			if (it != null && it.type != -1 && it.itemId == item.itemId && it.id == item.id) {
				return it;
			}
		}
		return null;
	}

	/** Packet 94 kind 10: sets the level of a learned skill (adds it if new). */
	public void addSkill(short id, short lvl) {
		if (playerSkills == null) {
			playerSkills = new short[0][2];
		}
		boolean found = false;
		for (int i = 0; i < playerSkills.length; i++) {
			if (playerSkills[i][0] == id) {
				playerSkills[i][1] = lvl;
				found = true;
			}
		}
		if (!found) {
			short[][] s = new short[playerSkills.length + 1][];
			System.arraycopy(playerSkills, 0, s, 0, playerSkills.length);
			s[playerSkills.length] = new short[] { id, lvl };
			playerSkills = s;
		}
		for (int i = 0; skillInfos != null && i < skillInfos.length; i++) {
			if (skillInfos[i][0] == id) {
				skillInfos[i][1] = lvl;
			}
		}
	}

	/**
	 * Packet 94 kinds 14-18: byte n, n x (byte attributeId, int value) added to attrAddValue,
	 * attrAddPercent, attrAddChange, attrAddChangePercent or (kind 4) set in attrValue.
	 */
	public void updateAddValue(DataInputStream dis, int kind) throws IOException {
		int[][] arrays = { attrAddValue, attrAddPercent, attrAddChange, attrAddChangePercent, attrValue };
		int n = dis.readByte();
		for (int i = 0; i < n; i++) {
			int attr = dis.readByte();
			int value = dis.readInt();
			if (kind == 4) {
				attrValue[attr] = value;
			} else {
				arrays[kind][attr] += value;
			}
		}
		addHp(0);
		addMp(0);
	}

	/** Count of an item id over the bag lists (task steps "n/m"). */
	public int getItemCount(int itemId) {
		Vector[] bags = { basicItems, taskItems, extendItems, equipsInBag };
		int c = 0;
		for (int b = 0; b < bags.length; b++) {
			for (int i = 0; i < bags[b].size(); i++) {
				GameItem it = (GameItem) bags[b].elementAt(i);
				if (it.itemId == itemId) {
					c += it.count;
				}
			}
		}
		return c;
	}
}
