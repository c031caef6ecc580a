/*
 * Follows an owner sprite as its pet, copying the owner's colour and, for network players, the pet
 * name. It starts with default image set 8 as a placeholder. Once pngId is known, cycle() takes
 * the image from the sprite cache, or loads it from resources and caches it, or requests it
 * asynchronously when the load throws NullPointerException. A chat message is dropped ten seconds
 * after msgTime, and synData() copies display fields from pd.
 */
package pip.sprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import pip.ASyncRequestThread;
import pip.GameState;
import pip.World;
import pip.image.PipImage;
import pip.playerdata.PetData;

// Pet Sprite
public class PetSprite extends BaseSprite {
    public int id;
    public int hp;
    public int hpmax;
    public int mp;
    public int mpmax;

    public PetData pd;
    public int pngId;
    public int instanceId;

    public BaseSprite owner;

    // Constructor
    public PetSprite(BaseSprite owner, byte Type) {
        super(Type);
        this.owner = owner;
        this.img = World.defaultImageSet[8];
        this.playerFrameSequence = FRAMESEQUENCE_PET_STAND[1];
        this.visible = true;
    }

    public void draw(Graphics g) {
        // The colour is copied from the owner every draw, so changes to the owner's colour show at
        // once.
        this.color = owner.color;
        if (this.name == null) {
            if (owner instanceof NetPlayerSprite) {
                this.name = ((NetPlayerSprite)owner).petName;
            }
        }
        // The label sits just above the image and is centred by half the difference between the
        // text width and the frame width.
        this.ty = ry - World.viewY - img.getHeight(0);
        int fw = GameState.smFont.stringWidth(name);
        this.tx = rx - World.viewX - ((fw - img.getWidth(0)) / 2);

        super.draw(g);
    }

    public void cycle() {
        super.cycle();
        // Runs only while the placeholder is showing, so the lookup stops once a real image is
        // assigned.
        if (pngId != 0 && img == World.defaultImageSet[8]) {
            PipImage cacheImg = World.getSpriteImageSet(
                GameState.TYPE_PET,
                (short)pngId);
            // Getting the placeholder back means the cache has no image for this pngId yet; the
            // loaded image is added to the cache and passed to World.replacePetImage under the
            // same id.
            if ( cacheImg == World.defaultImageSet[8] ) {
                try {
                    PipImage cacheImg1 = new PipImage("PetImage/pet" + pngId, 2);
                    World.spriteImageCache.addImage(GameState.TYPE_PET, pngId,
                                                  cacheImg1.getPipImgData(),
                                                  cacheImg1);
                    World.replacePetImage((short)pngId, cacheImg1);
                } catch (NullPointerException e) {
                    // The image stays the placeholder, so the lookup repeats next cycle until the
                    // cache can supply it.
                    World.sendRequest((short)11, new Object[] {
                                      GameState.getModel(),
                                      new Short((short)-1),
                                      new Short(GameState.GET_FILE_PET),
                                      new Short((short)pngId), new Byte((byte)5) },
                                      true, //异步
                                      ASyncRequestThread.makeASyncSign(
                                      (short)11,
                                      GameState.GET_FILE_PET,
                                      (short)pngId), false);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                this.img = cacheImg;
            }
        }
        if (msg != null && System.currentTimeMillis() - msgTime > 10000) {
            msg = null;
            msgTime = 0;
        }
    }

    public void setPetSequence(byte localstatus, byte dir) {
        // Status 1 selects walking, 0 standing, and any other value keeps the current sequence;
        // dir indexes the per-direction sequences.
        if (localstatus == 1) {
            setSequence(FRAMESEQUENCE_PET_WALK[dir]);
        } else if (localstatus == 0) {
            setSequence(FRAMESEQUENCE_PET_STAND[dir]);
        }
    }

    public void synData() {
        // pd must be set before this call; the name shown is the pet data's name instead of the
        // owner's petName.
        this.name = pd.name;
        pngId = pd.pngId;
        splashIcon = pd.petSplashIcon;
        isShowName = true;
    }

}
