/*
 * Fills a pet's fields from a server data stream and answers attribute lookups for it. readPetData
 * consumes values in one fixed order, so each read must match the sender's layout. It places
 * equipment in slots, fills the empty slots with placeholders, loads skills and then recomputes
 * attributes. getAttribute hands the base codes to the parent and maps the other codes to pet
 * fields or World values.
 */
package pip.playerdata;

import java.io.DataInputStream;

import pip.GameItem;
import pip.World;

public class PetData extends BaseData {
	public int instanceId;// 宠物的实例ID.

	public boolean isBinding;// 是否绑定

	// 宠物的灵气
	public byte sign;
	// 宠物图片ID
	public int pngId;
	// 宠物浮游显示的形象ID
	public short petSplashIcon;

	public void readPetData(DataInputStream dis) throws Exception {
		type = TYPE_PET;
		id = dis.readInt();
		instanceId = dis.readInt();
		name = dis.readUTF();
		level = dis.readShort();
		attributes[ATTR_LEVEL] = level;

		attributes[ATTR_STR] = dis.readInt();
		attributes[ATTR_VIT] = dis.readInt();
		attributes[ATTR_AGI] = dis.readInt();
		attributes[ATTR_INT] = dis.readInt();
		attributes[ATTR_SPI] = dis.readInt();

		// The value arrives as a four-byte int but is kept as a short, so values above 32767 wrap.
		learnPoint = (short) dis.readInt();
		exp = dis.readInt();
		upLevelExp = dis.readInt();
		attributes[ATTR_HP] = dis.readInt();
		attributes[ATTR_MP] = dis.readInt();

		int equSize = dis.readShort();
		for (int i = 0; i < equSize; i++) {
			GameItem tmpEquip = PlayerData.readItemsData(dis, (byte) 3);
			// Each item goes into the slot named by its equipType, and a later item with the same
			// type replaces the earlier one.
			playerEquips[tmpEquip.equipType] = tmpEquip;
		}
		for (int i = 0; i < playerEquips.length; i++) {
			if (playerEquips[i] == null) {
				playerEquips[i] = GameItem.createNullEquip((byte) i);
			}
		}
		isBinding = dis.readBoolean();

		sign = dis.readByte();
		pngId = dis.readInt();

		recieveSkill(dis);
		// 计算属性.
		reCalculateAttributes(true);

		petSplashIcon = dis.readShort();
		// This trailing byte is read only to move the stream position; its value is dropped.
		dis.readByte();
	}

	@Override
	public int getAttribute(int type) {
		int ret = 0;
		// Codes below ATTR_COUNT and the career code come from BaseData, and a code with no case
		// below returns 0.
		if (type < ATTR_COUNT || type == ATTR_CAREER)
			return super.getAttribute(type);
		switch (type) {
		case 38:
			ret = exp;
			break;
		case 39:
			ret = upLevelExp;
			break;
		case 47:
			ret = id;
			break;
		case 46:
			ret = sex;
			break;
		case 42:
			ret = career;
			break;
		case 48:
			ret = learnPoint;
			break;
		case 45:
			ret = World.teamId;
			break;
		case 58:
			ret = World.currMapId;
			break;
		case 59:
			ret = pngId;
			break;
		case 60:// 宠物的灵气
			ret = sign;
			break;
		case 61:// 实例ID
			ret = instanceId;
			break;
		}
		return ret;
	}

	public String getStrAttribute(int type) {
		switch (type) {
		case 0:// 名字
			return name;

		}
		return "";
	}

}
