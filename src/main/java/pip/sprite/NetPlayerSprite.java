/*
 * Represents another player, or a non-player entity such as a cart, as sent by the server, and
 * draws it with its name, guild or title line, VIP badge, status icon and protection marker. Data
 * comes in two ways. loadNetPlayer(UWAPSegment) parses a raw record.
 * loadNetPlayer(NetPlayerSprite, boolean) and loadNetTeamPlayer copy from such a parsed sprite
 * into a long-lived one and keep its PetSprite in step. cycle sends file requests while a
 * placeholder image is shown, walks waypoints and moves the pet. The static dimID and isChoosed
 * are shared by all instances.
 */
package pip.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import pip.ASyncRequestThread;
import pip.GameState;
import pip.World;
import pip.image.PipImage;
import pip.io.UWAPSegment;

/**
 * Type 3 draws from the direction-indexed frameSequence; any other type draws from
 * playerFrameSequence. Type 1 gets player images, the status icon and the protection marker, while
 * other types fall back to the cart placeholder image.
 */
public class NetPlayerSprite extends BaseSprite {

    public static final int NETPLAYER_WAYPOINT_SIZE_MAX = 3;

    public int id;
    /**
     * When 1, realDraw draws a bobbing button marker above the name.
     */
    public byte flag;
    public String tongName;
    public byte teamRole;
    public int backx, backy;
    public boolean followMode;
    public int refreshTime;
    /**
     * Read by inMoveRange as four tile values {x, y, width, height}; all four zero means no limit.
     */
    public byte[] moveRange;
    /**
     * When true, the drawn name gets a trailing "*".
     */
    public boolean inBattle = false;

    /**
     * True only while super.draw runs for the sprite whose id equals dimID; reset straight after.
     */
    public static boolean isChoosed;
    public static short nameFlag = 0;
    /**
     * Id of the highlighted player: its name is drawn even when World.nameFlag is 1, and with the
     * extra 255 argument of draw3DString.
     */
    public static int dimID;
    public String petName;
    public int petPngId;
    public int petInstanceId;
    public int petId;
    public short petSplashIcon;
    public int arrayIndex;
    /**
     * Replaced by a new PetSprite whenever the pet id or instance id sent by the server changes;
     * null when the server reports no pet.
     */
    public PetSprite petCurrent;
    /**
     * For type 1, realDraw draws frame 8 of World.hw_map_uiImg to the left of the sprite's top
     * edge.
     */
    public boolean isProtect;
    public String titleName = "";
    public byte status = 0;
    /**
     * clearNotNetPlayerSpriteData sets this to -1 for non-player types.
     */
    public byte union = 5;
    /**
     * -1 selects a placeholder image, and cycle then asks the server for the real one; 0 to 2 pick
     * among the built-in player images in the stream parser.
     */
    public byte paletteIndex;

    /**
     * Set by the stream parser: true after a full record or after placeholder data for an unknown
     * id, false when only position and state were read.
     */
    public boolean needWholeUpdate;

    public byte spriteType;

    /**
     * Empty strings let realDraw call equals and trim on tongName and titleName before any load
     * has run.
     */
    public NetPlayerSprite(byte type) {
        super(type);
        this.tongName = "";
        this.titleName = "";
    }

    /**
     * dy starts at one line height and realDraw raises it when a second text line is drawn, so the
     * status icon clears the text. A non-type-3 sprite with a null or empty playerFrameSequence is
     * not drawn at all.
     */
    public void draw(Graphics g) {
        int dy = GameState.LINE_HEIGHT;
        if (type == 3) {
            // Clamps dir to the last row, e.g. dir 5 with 4 rows becomes 3, so the lookup below
            // stays in range.
            if (dir >= frameSequence.length) {
                dir = (byte) (frameSequence.length - 1);
            }
            this.frame = frameSequence[dir][frameIndex][0];
            realDraw(g, dy);
        } else if (playerFrameSequence != null && playerFrameSequence.length > 0) {
            this.frame = playerFrameSequence[frameIndex][0];
            realDraw(g, dy);
        }

    }

    /**
     * The name box's bottom-left is ty, the top of the image, and tx, which centres the name width
     * fw over the image width. Example: rx 100, viewX 40, fw 30, image width 20 gives tx = 60 - 5
     * = 55. The text, marker and status icon are placed from these values; the body is drawn by
     * super.draw.
     */
    public void realDraw(Graphics g, int dy) {
        ty = ry - World.viewY - img.getHeight(0);
        int fw = GameState.smFont.stringWidth(name);
        tx = rx - World.viewX - ((fw - img.getWidth(0)) >> 1);
        String drawName = "";
        if (isShowName) {
            // An ordinary player while World.nameFlag is 1 draws no text, but isShowName is still
            // cleared below.
            if (World.nameFlag == 1 && this.id != dimID) {
            } else {
                g.setFont(GameState.smFont);

                // Both badge frames fill the same box ending at tx. Frame 0 is anchored left at tx
                // minus its width, and frame vipLevel is anchored right at tx, so the level frame
                // covers frame 0 just left of the name. The (LINE_HEIGHT - badge height) >> 1
                // shift centres it on the text line.
                if (vipLevel > 0) {
                    World.vip.draw(g, 0,
                            tx - World.vip.getWidth(0),
                            ty - ((GameState.LINE_HEIGHT - World.vip.getHeight(0)) >> 1),
                            Graphics.BOTTOM | Graphics.LEFT);

                    World.vip.draw(g, vipLevel,
                            tx,
                            ty - ((GameState.LINE_HEIGHT - World.vip.getHeight(0)) >> 1),
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (this.id == dimID) {
                    World.draw3DString(g, inBattle ? (name + "*") : name,
                            tx,
                            ty, Graphics.BOTTOM | Graphics.LEFT, 255, this.color);
                } else {
                    World.draw3DString(g, inBattle ? (name + "*") : name,
                            tx,
                            ty, Graphics.BOTTOM | Graphics.LEFT, this.color);
                }
                // titleFlag 0 shows the guild name in angle brackets when it is non-empty, 1 shows
                // titleName, and any other value leaves drawName empty.
                if (World.titleFlag == 0) {
                    if (!tongName.equals("")) {
                        drawName = "<" + tongName + ">";
                    }
                } else if (World.titleFlag == 1) {
                    drawName = titleName;
                }
                // A second line moves ty up by the small character height plus 2, re-centres tx on
                // its own width, and adds a line height to dy so the status icon sits above both
                // lines.
                if (!drawName.trim().equals("")) {
                    dy += GameState.LINE_HEIGHT;
                    ty -= GameState.CHAR_HEIGHT_SM + 2;
                    tx = rx - World.viewX - ((GameState.smFont.stringWidth(drawName) - img.getWidth(0)) >> 1);
                    World.draw3DString(g, drawName, tx, ty, Graphics.BOTTOM | Graphics.LEFT, this.color);
                }
            }
            // The name shows only on draws after isShowName was set true again; the load methods
            // set it.
            isShowName = false;
        }
        // The marker sits font height plus 6 above the text and bobs: (tick / 3) % 2 is 0 or 1,
        // giving 0 or 2 pixels. Its x is centred on the wider of the two lines, with i - 4
        // centring a 4-pixel-wide offset. When the name was not drawn, drawName is still empty, so
        // td is 0.
        if (flag == 1) {
            ty -= GameState.smFont.getHeight() + 6;
            ty += ((World.tick / 3) % 2) * 2;

            int td = GameState.smFont.stringWidth(drawName);// 当前视图中，角色信息的长度
            int i = fw > td ? fw : td;
            GameState.drawButtons(g,
                    (byte) 3,
                    tx + ((i - 4) >> 1),
                    ty);
        }
        if (this.type == 1) {
        }
        if (this.id == dimID) {
            isChoosed = true;
        }
        // A positive third entry in the player frame row mirrors the frame.
        if (this.type != 3) {
            frame_Trans = this.playerFrameSequence[frameIndex][2] > 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        super.draw(g);
        isChoosed = false;
        // A three-frame state cycles every 3 ticks through all three entries; any other length
        // alternates between the first two. The icon is centred over the sprite, dy above its top.
        if (state != -1 && type == 1) {
            int[] iconFrame = GameState.getStateFrame(state);
            if (iconFrame != null) {
                if (iconFrame.length == 3) {
                    World.stateIcon.draw(g,
                            iconFrame[(int) ((World.tick / 3) % 3)],
                            rx - World.viewX + (img.getWidth(frame) >> 1),
                            ry - World.viewY - img.getHeight(frame) - dy,
                            Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    World.stateIcon.draw(g,
                            iconFrame[(int) ((World.tick / 3) % 2)],
                            rx - World.viewX + (img.getWidth(frame) >> 1),
                            ry - World.viewY - img.getHeight(frame) - dy,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        if (type == 1 && isProtect) {
            World.hw_map_uiImg.drawFrame(g,
                    8,
                    rx - World.viewX - World.hw_map_uiImg.getWidth(8),
                    ry - World.viewY - img.getHeight(frame),
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * 加载服务器的队员数据
     */
    public void loadNetTeamPlayer(NetPlayerSprite np) throws IOException {
        // Copies a parsed server record np into this sprite. Unlike loadNetPlayer(np, boolean), it
        // always takes np's position and alertRange as they are, keeps dir, and does not track
        // spriteChangeFigure. np.flySequence must be non-null for the final call.
        this.isShowName = true;
        this.type = np.type;

        if (this.id != np.id) {
            this.id = np.id;
        }
        this.name = np.name;
        this.iconID = np.iconID;
        this.color = np.color;
        this.splashImg = np.splashImg;
        this.splashIcon = np.splashIcon;
        this.flyImage = np.flyImage;
        this.flyIcon = np.flyIcon;
        this.state = np.state;
        this.isProtect = np.isProtect;
        // Kept local because this.paletteIndex changes only in updatePaletteIndex, which compares
        // the new value with the old one.
        byte paletteIndex = np.paletteIndex;
        this.flag = np.flag;
        this.tongName = np.tongName;
        titleName = np.titleName;
        this.politics = np.politics;
        this.visible = true;

        this.petId = np.petId;
        this.petInstanceId = np.petInstanceId;
        this.petName = np.petName;
        this.petPngId = np.petPngId;
        // Pet sync has four outcomes. No current pet while np has one creates it. Same id and
        // instance updates it in place. A different id or instance replaces it. petId 0 drops it.
        // A pet starts at the owner's position rx, ry.
        if (petCurrent == null) {
            if (np.petId != 0) {
                PetSprite ps = new PetSprite(this, (byte) 4);
                petCurrent = ps;
                ps.id = np.petId;
                ps.instanceId = np.petInstanceId;
                ps.name = np.petName;
                ps.pngId = np.petPngId;
                ps.splashIcon = np.petSplashIcon;
                ps.rx = np.rx;
                ps.ry = np.ry;

            }
        } else {
            if (np.petId != 0) {
                if (petCurrent.id == np.petId && petCurrent.instanceId == np.petInstanceId) {
                    petCurrent.name = np.petName;
                    petCurrent.pngId = np.petPngId;
                    petCurrent.splashIcon = np.petSplashIcon;
                    petCurrent.rx = np.rx;
                    petCurrent.ry = np.ry;

                } else if (petCurrent.id != np.petId || petCurrent.instanceId != np.petInstanceId) {
                    petCurrent = null;

                    PetSprite ps = new PetSprite(this, (byte) 4);
                    petCurrent = ps;
                    ps.id = np.petId;
                    ps.instanceId = np.petInstanceId;
                    ps.name = np.petName;
                    ps.pngId = np.petPngId;
                    ps.splashIcon = np.petSplashIcon;
                    ps.rx = np.rx;
                    ps.ry = np.ry;

                }
            } else {
                petCurrent = null;
            }
        }
        // A zero flyIcon also resets flyType and flyFrameType, so no stale mount settings stay
        // behind.
        if (np.flyIcon != 0) {
            flyType = np.flyType;
            flyFrameType = np.flyFrameType;
            flyIcon = np.flyIcon;
        } else {
            flyType = 0;
            flyFrameType = 0;
            flyIcon = 0;
        }
        if (np.flyOffsetX == 0 && np.flyOffsetY == 0) {
            flyOffsetX = 0;
            flyOffsetY = 0;
        } else {
            flyOffsetX = np.flyOffsetX;
            flyOffsetY = np.flyOffsetY;
        }

        this.union = np.union;
        this.vipLevel = np.vipLevel;
        this.refreshTime = np.refreshTime;

        // Type 1 with palette -1 gets the placeholder defaultImageSet[4], which cycle uses as its
        // cue to request the file. Otherwise it takes np's image, falling back to
        // playerImage[iconID] for iconID 0 or 1 and to index 0 for any other value. Other types
        // get the cart placeholder only if they have no image yet.
        if (type == 1) {
            if (paletteIndex == -1) {
                img = World.defaultImageSet[4];
            } else {
                this.img = np.img;
                if (img == null) {
                    this.img = World.playerImage[iconID >= 0 && iconID < 2 ? iconID : 0];
                }
            }
            setSequence((byte) 0, this.dir, true);
        } else if (this.img == null) {
            this.img = World.defaultImageSet[5];
            this.setFrameSequence(BaseSprite.FRAMESEQUENCE_CART);
        }

        // Runs after the image choice so that an iconID above 2 can still swap in its own image
        // set.
        this.updatePaletteIndex(paletteIndex);
        this.alertRange = np.alertRange;
        this.rx = np.rx;
        this.ry = np.ry;
        this.wpList = null;

        this.setTeamFlyFrameSequence(
                np.flySequence.getPlayerSeq(),
                np.flySequence.getFlyOffsetData(),
                np.flySequence.getStandLeft(),
                np.flySequence.getMoveLeft(),
                np.flySequence.getOffx(),
                np.flySequence.getOffy(),
                np.flySequence.isPlayerUp());
    }

    /**
     * 加载服务器的玩家数据
     */
    public void loadNetPlayer(NetPlayerSprite np, boolean updatePosition) throws IOException {
        // Same copy as loadNetTeamPlayer, plus spriteChangeFigure tracking. Position, alertRange,
        // direction and waypoints change only when updatePosition is true.
        this.isShowName = true;
        this.type = np.type;
        if (this.id != np.id) {
            this.id = np.id;
        }
        this.name = np.name;
        // spriteChangeFigure is true exactly when the incoming iconID differs from the previous
        // one.
        int oldFigute = this.iconID;
        this.iconID = np.iconID;
        if (oldFigute == this.iconID) {
            this.spriteChangeFigure = false;
        } else {
            this.spriteChangeFigure = true;
        }

        this.color = np.color;
        this.splashImg = np.splashImg;
        this.splashIcon = np.splashIcon;
        this.flyImage = np.flyImage;
        this.flyIcon = np.flyIcon;
        this.state = np.state;
        this.isProtect = np.isProtect;

        byte paletteIndex = np.paletteIndex;
        this.flag = np.flag;
        this.tongName = np.tongName;
        titleName = np.titleName;
        this.politics = np.politics;
        this.visible = true;

        this.petId = np.petId;
        this.petInstanceId = np.petInstanceId;
        this.petName = np.petName;
        this.petPngId = np.petPngId;
        if (petCurrent == null) {
            if (np.petId != 0) {
                PetSprite ps = new PetSprite(this, (byte) 4);
                petCurrent = ps;
                ps.id = np.petId;
                ps.instanceId = np.petInstanceId;
                ps.name = np.petName;
                ps.pngId = np.petPngId;
                ps.splashIcon = np.petSplashIcon;
                ps.rx = np.rx;
                ps.ry = np.ry;

            }
        } else {
            if (np.petId != 0) {
                if (petCurrent.id == np.petId && petCurrent.instanceId == np.petInstanceId) {
                    petCurrent.name = np.petName;
                    petCurrent.pngId = np.petPngId;
                    petCurrent.splashIcon = np.petSplashIcon;
                    petCurrent.rx = np.rx;
                    petCurrent.ry = np.ry;
                } else if (petCurrent.id != np.petId || petCurrent.instanceId != np.petInstanceId) {
                    petCurrent = null;

                    PetSprite ps = new PetSprite(this, (byte) 4);
                    petCurrent = ps;
                    ps.id = np.petId;
                    ps.instanceId = np.petInstanceId;
                    ps.name = np.petName;
                    ps.pngId = np.petPngId;
                    ps.splashIcon = np.petSplashIcon;
                    ps.rx = np.rx;
                    ps.ry = np.ry;

                }
            } else {
                petCurrent = null;
            }

        }

        if (np.flyIcon != 0) {
            flyType = np.flyType;
            flyFrameType = np.flyFrameType;
            flyIcon = np.flyIcon;
        } else {
            flyType = 0;
            flyFrameType = 0;
            flyIcon = 0;
        }
        if (np.flyOffsetX == 0 && np.flyOffsetY == 0) {
            flyOffsetX = 0;
            flyOffsetY = 0;
        } else {
            flyOffsetX = np.flyOffsetX;
            flyOffsetY = np.flyOffsetY;
        }

        this.union = np.union;
        this.vipLevel = np.vipLevel;
        if (type == 1) {
            if (paletteIndex == -1) {
                img = World.defaultImageSet[4];
            } else {
                this.img = np.img;
                if (img == null) {
                    this.img = World.playerImage[iconID >= 0 && iconID < 2 ? iconID : 0];
                }
            }
            setSequence((byte) 0, this.dir, true);
        } else if (this.img == null) {
            this.img = World.defaultImageSet[5];
            this.setFrameSequence(BaseSprite.FRAMESEQUENCE_CART);
        }

        this.updatePaletteIndex(paletteIndex);
        this.refreshTime = np.refreshTime;
        // Adds half of this sprite's width to np.rx. If World.tileWidth is 0, the position becomes
        // -1, -1 instead. Facing resets to 3 and pending waypoints are dropped.
        if (updatePosition) {
            this.alertRange = np.alertRange;
            this.rx = np.rx;
            this.ry = np.ry;
            if (World.tileWidth != 0) {
                this.rx += this.getWidth() >> 1;
            } else {
                this.rx = -1;
                this.ry = -1;
            }
            this.dir = 3;
            this.wpList = null;
        }
    }

    /**
     * Records the new index. For iconID above 2, an image set found for TYPE_PLAYER replaces img
     * and forces the index to 0, which also ends cycle's download path for palette -1. A null
     * lookup leaves both img and the index as they are.
     */
    public void updatePaletteIndex(byte paletteIndex) {

        if (paletteIndex == this.paletteIndex) {
        } else {
            this.paletteIndex = paletteIndex;
            if (img != null) {
            }
        }

        // 形象编号大于2时使用单独的图片集
        if (this.iconID > 2) {

            PipImage playerImg = World.getSpriteImageSet(GameState.TYPE_PLAYER, iconID);
            if (playerImg != null) {
                this.img = playerImg;
                this.paletteIndex = 0;
            }

        }
    }

    /**
     * Reads in a fixed order: id, type, packed map word, packed position word, protect flag. Then
     * state and palette follow if alertRange is not negative, and the full record follows only if
     * the map word's high half is also non-zero.
     */
    public void loadNetPlayer(UWAPSegment dis) throws IOException {
        // Colour and pet fields are reset first, so a record without pet data leaves no pet
        // behind.
        needWholeUpdate = false;
        this.color = 0xFFFFFFFF;
        this.petId = 0;
        this.petInstanceId = 0;
        petName = null;
        this.petPngId = 0;
        this.id = dis.readInt();
        type = dis.readByte();

        iconID = 0;
        splashIcon = 0;
        int mapFlag = dis.readInt();
        int xyFlag = dis.readInt();
        // The low 16 bits become a signed alertRange, and the high 16 bits select the full record.
        // For example, 0x0001FFFF gives alertRange -1 and mapFlag 1, so no further fields are
        // read.
        this.alertRange = (short) (mapFlag & 0xffff);
        mapFlag = (mapFlag >> 16) & 0xffff;
        // The high half is x and the low half is y, each 0 to 65535; 0x00640032 gives rx 100 and
        // ry 50.
        this.rx = (xyFlag >> 16) & 0xffff;
        this.ry = xyFlag & 0xffff;
        isProtect = dis.readBoolean();

        if (alertRange >= 0) {
            this.state = dis.readByte();
            this.paletteIndex = dis.readByte();
        }
        if (mapFlag != 0 && alertRange >= 0) {
            needWholeUpdate = true;
            this.name = dis.readString();
            // Read unsigned, 0 to 255.
            this.iconID = (short) (dis.readByte() & 0xFF);
            this.refreshTime = dis.readShort();
            this.flag = dis.readByte();
            this.tongName = dis.readString();
            this.politics = dis.readByte();
            this.dir = 3;
            this.visible = true;
            this.wpList = null;
            // This byte is read only to keep the stream aligned.
            dis.readByte();
            // Any failure while reading the rest is rethrown as an IOException carrying the
            // original message.
            try {
                titleName = dis.readString();
                this.color = dis.readInt();
                if (type == 1) {
                    // The short replaces iconID only when it is above 2; values 0 to 2 keep the
                    // byte read earlier.
                    short t = dis.readShort();
                    if (t > 2) {
                        this.iconID = t;
                    }
                    // 0 clears the splash image and 1 uses defaultImageSet[7]; any other value
                    // keeps the current splashImg.
                    splashIcon = dis.readShort();
                    dis.readInt();//彻底没有作用了
                    if (splashIcon == 0) {
                        splashImg = null;
                    } else if (splashIcon == 1) {
                        splashImg = World.defaultImageSet[7];
                    }
                    boolean hasPet = dis.readBoolean();
                    if (hasPet) {

                        this.petId = dis.readInt();
                        this.petInstanceId = dis.readInt();
                        petName = dis.readString();
                        petPngId = dis.readInt();
                        this.petSplashIcon = dis.readShort();
                    } else {
                        this.petId = 0;
                    }
                    // Bit 16 gives flyType, bit 24 gives flyFrameType, and the low 24 bits give
                    // flyIcon. 0x01000007 gives flyFrameType 1 and flyIcon 7. Zero or negative
                    // clears all three.
                    int flyIconId = dis.readInt();
                    if (flyIconId > 0) {
                        flyType = (byte) ((flyIconId >> 16) & 1);
                        flyFrameType = (byte) ((flyIconId >> 24) & 1);
                        flyIcon = (short) (flyIconId & 0xffffff);
                        flyImage = null;
                    } else {
                        flyType = 0;
                        flyFrameType = 0;
                        flyIcon = 0;
                        flyImage = null;
                    }
                    int flyOffsetXY = dis.readInt();
                    calcFlyOffsetXY(flyOffsetXY);
                    this.union = dis.readByte();
                    this.vipLevel = dis.readByte();
                } else {
                    // Non-player records carry none of the fields above, so their copies on this
                    // sprite are reset.
                    clearNotNetPlayerSpriteData();
                }
                // With sex taken as iconID 0 or 1, else 0: sex 0 maps palettes 0, 1, 2 to
                // playerImage 2, 0, 4, and sex 1 maps them to 3, 1, 5. iconID 1 with palette 2
                // gives playerImage[5]. Any other palette keeps the current img.
                if (type == 1) {
                    if (paletteIndex == -1) {
                        img = World.defaultImageSet[4];
                    } else {
                        int sex = iconID >= 0 && iconID < 2 ? iconID : 0;
                        if (sex == 0) {
                            if (paletteIndex == 0) {
                                img = World.playerImage[2];
                            } else if (paletteIndex == 1) {
                                img = World.playerImage[0];
                            } else if (paletteIndex == 2) {
                                img = World.playerImage[4];
                            }
                        } else {
                            if (paletteIndex == 0) {
                                img = World.playerImage[3];
                            } else if (paletteIndex == 1) {
                                img = World.playerImage[1];
                            } else if (paletteIndex == 2) {
                                img = World.playerImage[5];
                            }
                        }
                    }
                    setSequence((byte) 0, this.dir, true);
                } else if (this.img == null) {
                    this.img = World.defaultImageSet[5];
                    this.setFrameSequence(BaseSprite.FRAMESEQUENCE_CART);
                }
                // Shifts x by half the sprite width. With an unknown tile width, x and y become
                // -1.
                if (World.tileWidth != 0) {
                    this.rx += this.getWidth() >> 1;
                } else {
                    this.rx = -1;
                    this.ry = -1;
                }
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        } else {
            // A short record for an id already in World's list changes only the fields read above,
            // and rx stays unshifted. An unknown id gets placeholder player data and is marked for
            // a whole update.
            NetPlayerSprite old = World.findInNetPlayers(this.id);
            if (old == null) {
                needWholeUpdate = true;
                this.name = "未知";
                this.iconID = 0;
                this.img = World.playerImage[0];
                this.refreshTime = 1;
                this.setFrameSequence(BaseSprite.FRAMESEQUENCE_PLAYER_STAND);
                if (World.tileWidth != 0) {
                    this.rx += this.getWidth() >> 1;
                } else {
                    this.rx = -1;
                    this.ry = -1;
                }
                this.flag = 0;
                this.tongName = "";
                this.politics = 0;
                this.dir = 3;
                this.visible = true;
                this.wpList = null;
            }
        }
    }

    /**
     * Resets player-only fields for non-type-1 records; union becomes -1, not the field default 5.
     */
    private void clearNotNetPlayerSpriteData() {
        splashIcon = 0;
        splashImg = null;
        petId = 0;
        flyType = 0;
        flyFrameType = 0;
        flyIcon = 0;
        flyImage = null;
        calcFlyOffsetXY(0);
        union = -1;
        vipLevel = 0;
    }

    /**
     * With palette -1, img must be non-null. The player placeholder triggers request 11 for the
     * image file of iconID. The cart placeholder first checks World's cart cache: it installs the
     * cached set when both image and sequence are present, and sends request 11 for the cart file
     * otherwise. Each async sign is built from the same command, file kind and iconID.
     */
    public void cycle(long delta, World world) {
        super.cycle();
        if (this.paletteIndex == -1) {
            if (img.equals(World.defaultImageSet[4])) {
                World.sendRequest((short) 11,
                        new Object[]{GameState.getModel(), new Short((short) -1), new Short(GameState.GET_FILE_IMAGE), new Short(iconID), new Byte((byte) 1)},
                        true, ASyncRequestThread.makeASyncSign((short) 11, GameState.GET_FILE_IMAGE, iconID), false);
            } else if (img.equals(World.defaultImageSet[5])) {
                if (this.iconID != 0) {
                    PipImage cartImg = World.getSpriteImageSet(GameState.TYPE_CARTIMG, iconID);
                    byte[][][] sequence = World.getCartSequence(iconID);
                    if (cartImg.equals(World.defaultImageSet[5]) || sequence == null) {
                        World.sendRequest((short) 11,
                                new Object[]{GameState.getModel(), new Short((short) -1), new Short(GameState.GET_FILE_CARTIMG), new Short(iconID), new Byte((byte) 3)},
                                true, ASyncRequestThread.makeASyncSign((short) 11, GameState.GET_FILE_CARTIMG, iconID), false);
                    } else {
                        World.replaceCartImageSet(iconID, cartImg, sequence);
                    }
                }
            }
        }
        int ox = World.player.getOriginX();
        int oy = World.player.getOriginY();
        int i = ox - rx;
        int i1 = oy - ry;
        // While waypoints exist, facing is recomputed unless a walking sequence is already set.
        // Type 1 switches to walk sequence 1, and a cart placeholder switches to
        // FRAMESEQUENCE_CARTWALK. The pet copies the owner's facing and walk sequence.
        if (wpList != null) {
            if (frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_WALK
                    && frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_STAND_MOVE
                    && frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE) {
                this.setAutoDir();
            }
            if (this.type != 1) {
                if (img == World.defaultImageSet[5] && frameSequence != BaseSprite.FRAMESEQUENCE_CARTWALK) {
                    this.setFrameSequence(BaseSprite.FRAMESEQUENCE_CARTWALK);
                }
            } else if (frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_WALK
                    && frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_STAND_MOVE
                    && frameSequence != BaseSprite.FRAMESEQUENCE_PLAYER_SITDOWN_MOVE) {

                this.setSequence((byte) 1, dir, true);
            }
            this.goWithWayPoint();

            if (petCurrent != null) {
                petCurrent.dir = dir;
                petCurrent.setPetSequence((byte) 1, dir);
            }
        }
        // Places the pet next to this sprite unless it is the local player's own pet object.
        if (petCurrent != null && petCurrent != World.player.petCurrent) {
            setPetPosition(petCurrent);
        }
    }

    /**
     * Pixel coordinates become tiles by shifting right by World.tileW and World.tileH. With tileW
     * 4, dx 100 gives tile 6, and range {5, 2, 3, 4} covers tile x 5 to 7 and tile y 2 to 5.
     * moveRange must be non-null with at least four entries.
     */
    public boolean inMoveRange(int dx, int dy) {
        int tx = dx >> World.tileW;
        int ty = dy >> World.tileH;
        return (moveRange[0] == 0 && moveRange[1] == 0 && moveRange[2] == 0 && moveRange[3] == 0)
                || (tx >= moveRange[0] && tx < moveRange[0] + moveRange[2] && ty >= moveRange[1] && ty < moveRange[1] + moveRange[3]);
    }
}
