/*
 * Records drawing calls made on a Graphics as an ordered list of operations and replays them later
 * onto another Graphics at a chosen offset. The constructor copies the clip, translation, font and
 * color from a parent Graphics, so the getters first answer as that parent would. The setters
 * update this mirrored state and also record an operation, while the drawing calls only record
 * one. apply replays the list in insertion order inside a temporary translation by the offset.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

public class BufferGraphics extends Graphics
{
  /**
   * Operation codes stored in PaintOp.type and matched in PaintOp.apply; each value must stay
   * distinct, and a code with no matching case replays as nothing.
   */
  protected static final int SET_FONT = 1;
  protected static final int TRANSLATE = 2;
  protected static final int SET_COLOR = 3;
  protected static final int CLIP_RECT = 4;
  protected static final int SET_CLIP = 5;
  protected static final int FILL_RECT = 6;
  protected static final int FILL_ROUND_RECT = 7;
  protected static final int DRAW_IMAGE = 8;
  protected static final int DRAW_LINE = 9;
  protected static final int DRAW_RECT = 10;
  protected static final int DRAW_ROUND_RECT = 11;
  protected static final int DRAW_STRING = 12;
  protected static final int DRAW_ARC = 13;
  protected static final int FILL_ARC = 14;
  protected static final int DRAW_RGB = 15;
  protected static final int FILL_TRIANGLE = 16;
  protected static final int DRAW_REGION = 17;
  protected static final int DRAW_IMAGE_SCALE = 18;
  /**
   * Mirrored clip, kept in the current translated coordinates; translate, clipRect and setClip
   * update it, and only the getters read it.
   */
  protected int clipx, clipy, clipw, cliph;
  protected int transx, transy;
  protected Font font;
  protected int color;
  /**
   * Order matters: state operations such as color, font, clip and translation affect every drawing
   * operation recorded after them.
   */
  protected java.util.List<PaintOp> paints;

  // A recorded drawing call, replayed later onto a real Graphics
  protected static class PaintOp
  {
    /**
     * The meaning of each intParam depends on type; for example, DRAW_REGION uses all eight while
     * SET_COLOR uses only intParam1.
     */
    public int type;
    public int intParam1, intParam2, intParam3, intParam4;
    public int intParam5, intParam6, intParam7, intParam8;
    public boolean boolParam;
    public float floatParam;
    public Object objParam;

    public void apply(Graphics g)
    {
      // A new PaintOp has type 0, which matches no case and falls through to default, so an
      // operation whose type was never set draws nothing.
      switch (type)
      {
        case SET_FONT:
          g.setFont((Font) objParam);
          break;

        case TRANSLATE:
          g.translate(intParam1, intParam2);
          break;

        case SET_COLOR:
          g.setColor(intParam1);
          break;

        case CLIP_RECT:
          g.clipRect(intParam1, intParam2, intParam3, intParam4);
          break;

        case SET_CLIP:
          g.setClip(intParam1, intParam2, intParam3, intParam4);
          break;

        case FILL_RECT:
          g.fillRect(intParam1, intParam2, intParam3, intParam4);
          break;

        case FILL_ROUND_RECT:
          g.fillRoundRect(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
          break;

        case DRAW_IMAGE:
          g.drawImage((Image) objParam, intParam1, intParam2, intParam3);
          break;

        case DRAW_LINE:
          g.drawLine(intParam1, intParam2, intParam3, intParam4);
          break;

        case DRAW_RECT:
          g.drawRect(intParam1, intParam2, intParam3, intParam4);
          break;

        case DRAW_ROUND_RECT:
          g.drawRoundRect(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
          break;

        case DRAW_STRING:
          g.drawString((String) objParam, intParam1, intParam2, intParam3);
          break;

        case DRAW_ARC:
          g.drawArc(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
          break;

        case FILL_ARC:
          g.fillArc(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
          break;

        case DRAW_RGB:
          // The array passed here is the copy made when drawRGB was recorded, not the caller's
          // array.
          g.drawRGB((int[]) objParam, intParam1, intParam2, intParam3, intParam4, intParam5, intParam6, boolParam);
          break;

        case FILL_TRIANGLE:
          g.fillTriangle(intParam1, intParam2, intParam3, intParam4, intParam5, intParam6);
          break;

        case DRAW_REGION:
          g.drawRegion((Image) objParam, intParam1, intParam2, intParam3, intParam4,
              intParam5, intParam6, intParam7, intParam8);
          break;

        case DRAW_IMAGE_SCALE:
          g.drawImage((Image) objParam, intParam1, intParam2, intParam3, floatParam);
          break;

        default:
          break;
      }
    }
  }

  /**
   * The parent's state is read once, here; later changes to the parent do not reach this buffer.
   */
  public BufferGraphics(Graphics parent)
  {
    this.clipx = parent.getClipX();
    this.clipy = parent.getClipY();
    this.clipw = parent.getClipWidth();
    this.cliph = parent.getClipHeight();

    this.transx = parent.getTranslateX();
    this.transy = parent.getTranslateY();

    this.font = parent.getFont();
    this.color = parent.getColor();

    this.paints = new ArrayList<PaintOp>();
  }

  /**
   * Recorded TRANSLATE operations are relative steps, so they stack on top of the offset and
   * whatever translation g already has.
   */
  public void apply(Graphics g, int offx, int offy)
  {
    int size = this.paints.size();
    g.translate(offx, offy);
    for (int i = 0; i < size; i++)
    {
      PaintOp op = this.paints.get(i);
      op.apply(g);
    }

    // Only the offset is undone; any translation, clip, color or font set by the replayed
    // operations stays on g afterwards.
    g.translate(-offx, -offy);
  }

  @Override
  public void setFont(Font font)
  {
    // The font is kept for getFont and also recorded so that replay applies the same font change
    // at the same point in the sequence.
    this.font = font;
    PaintOp op = new PaintOp();
    op.type = SET_FONT;
    op.objParam = font;
    this.paints.add(op);
  }

  @Override
  public Font getFont()
  {
    return this.font;
  }

  @Override
  public void translate(int x, int y)
  {
    // The total translation is kept for the getters, while the op stores only the step, so replay
    // adds it to whatever translation the target already has. The clip is kept in the translated
    // space, so it moves the other way.
    this.transx += x;
    this.transy += y;
    this.clipx -= x;
    this.clipy -= y;

    // Example: with the clip at (0,0), translate(10,5) makes getClipX return -10 and getClipY
    // return -5, which is the same point in the new coordinates.
    PaintOp op = new PaintOp();
    op.type = TRANSLATE;
    op.intParam1 = x;
    op.intParam2 = y;
    this.paints.add(op);
  }

  @Override
  public int getTranslateX()
  {
    return this.transx;
  }

  @Override
  public int getTranslateY()
  {
    return this.transy;
  }

  @Override
  public int getClipX()
  {
    return this.clipx;
  }

  @Override
  public int getClipY()
  {
    return this.clipy;
  }

  @Override
  public int getClipWidth()
  {
    return this.clipw;
  }

  @Override
  public int getClipHeight()
  {
    return this.cliph;
  }

  @Override
  public int getColor()
  {
    return this.color;
  }

  @Override
  public void setColor(int red, int green, int blue)
  {
    // The components are not masked, so a value above 255 spills into the next channel;
    // setColor(255,128,0) gives 0xFFFF8000 with alpha forced opaque.
    this.color = 0xFF000000 | red << 16 | green << 8 | blue;
    PaintOp op = new PaintOp();
    op.type = SET_COLOR;
    op.intParam1 = this.color;
    this.paints.add(op);
  }

  @Override
  public void setColor(int alpha, int red, int green, int blue)
  {
    // The alpha is taken as given, so an alpha of 0 stores a color whose top byte is zero.
    this.color = alpha << 24 | red << 16 | green << 8 | blue;
    PaintOp op = new PaintOp();
    op.type = SET_COLOR;
    op.intParam1 = this.color;
    this.paints.add(op);
  }

  @Override
  public void setColor(int rgb)
  {
    // A zero top byte is read as opaque, so 0x00FF0000 becomes 0xFFFF0000; any nonzero top byte,
    // including from a negative rgb, is kept as it is.
    this.color = (rgb >> 24) == 0 ? (0xFF000000 | rgb) : rgb;
    PaintOp op = new PaintOp();
    op.type = SET_COLOR;
    op.intParam1 = this.color;
    this.paints.add(op);
  }

  @Override
  public void setGrayScale(int value)
  {
    // Example: value 128 gives 0x808080, which setColor(int) then makes opaque as 0xFF808080.
    setColor(value << 16 | value << 8 | value);
  }

  @Override
  public int getRedComponent()
  {
    // The unsigned shift and the mask keep the alpha byte and the sign bit out of the component.
    return (this.color >>> 16) & 0xFF;
  }

  @Override
  public int getGreenComponent()
  {
    return (this.color >>> 8) & 0xFF;
  }

  @Override
  public int getBlueComponent()
  {
    return this.color & 0xFF;
  }

  @Override
  public int getGrayScale()
  {
    // Integer division truncates; pure red 255,0,0 gives 85.
    return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
  }

  @Override
  public void clipRect(int x, int y, int w, int h)
  {
    // Intersects the requested rectangle with the current clip. Example: clip (0,0,100,100) and
    // clipRect(50,-10,80,40) give min (50,0) and max (100,30), so the new clip is (50,0,50,30).
    int minX = (clipx > x) ? clipx : x;
    int minY = (clipy > y) ? clipy : y;
    int maxX = ((clipx + clipw) < (x + w)) ? (clipx + clipw) : (x + w);
    int maxY = ((clipy + cliph) < (y + h)) ? (clipy + cliph) : (y + h);

    // Each axis is checked on its own: when the rectangles do not overlap on an axis, that axis
    // gets position 0 and size 0.
    this.clipx = maxX < minX ? 0 : minX;
    this.clipy = maxY < minY ? 0 : minY;
    this.clipw = maxX < minX ? 0 : maxX - minX;
    this.cliph = maxY < minY ? 0 : maxY - minY;

    // The requested rectangle is recorded, not the computed intersection, so the target intersects
    // it with its own clip during replay.
    PaintOp op = new PaintOp();
    op.type = CLIP_RECT;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = w;
    op.intParam4 = h;
    this.paints.add(op);
  }

  @Override
  public void setClip(int x, int y, int w, int h)
  {
    // Replaces the clip without intersecting it, in the current translated coordinates.
    this.clipx = x;
    this.clipy = y;
    this.clipw = w;
    this.cliph = h;

    PaintOp op = new PaintOp();
    op.type = SET_CLIP;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = w;
    op.intParam4 = h;
    this.paints.add(op);
  }

  @Override
  public void fillRect(int x, int y, int width, int height)
  {
    // Drawing calls leave the mirrored state unchanged; they only append an operation.
    PaintOp op = new PaintOp();
    op.type = FILL_RECT;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    this.paints.add(op);
  }

  @Override
  public void fillRoundRect(int x, int y, int width, int height, int arcW, int arcH)
  {
    PaintOp op = new PaintOp();
    op.type = FILL_ROUND_RECT;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    op.intParam5 = arcW;
    op.intParam6 = arcH;
    this.paints.add(op);
  }

  @Override
  public void drawImage(Image image, int x, int y, int anchor)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_IMAGE;
    // Only the image reference is kept; no pixels are copied when the call is recorded.
    op.objParam = image;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = anchor;
    this.paints.add(op);
  }

  @Override
  public void drawImage(Image image, int x, int y, int anchor, float scale)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_IMAGE_SCALE;
    op.objParam = image;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = anchor;
    // The scale factor is the only value stored in floatParam, and only DRAW_IMAGE_SCALE reads it.
    op.floatParam = scale;
    this.paints.add(op);
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_LINE;
    op.intParam1 = x1;
    op.intParam2 = y1;
    op.intParam3 = x2;
    op.intParam4 = y2;
    this.paints.add(op);
  }

  @Override
  public void drawRect(int x, int y, int width, int height)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_RECT;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    this.paints.add(op);
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcW, int arcH)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_ROUND_RECT;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    op.intParam5 = arcW;
    op.intParam6 = arcH;
    this.paints.add(op);
  }

  @Override
  public void drawString(String str, int x, int y, int anchor)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_STRING;
    // Only the reference is stored; because Strings are immutable, replay draws the same text.
    op.objParam = str;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = anchor;
    this.paints.add(op);
  }

  @Override
  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_ARC;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    op.intParam5 = startAngle;
    op.intParam6 = arcAngle;
    this.paints.add(op);
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    PaintOp op = new PaintOp();
    op.type = FILL_ARC;
    op.intParam1 = x;
    op.intParam2 = y;
    op.intParam3 = width;
    op.intParam4 = height;
    op.intParam5 = startAngle;
    op.intParam6 = arcAngle;
    this.paints.add(op);
  }

  @Override
  public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
      int height, boolean processAlpha)
  {
    PaintOp op = new PaintOp();
    op.type = DRAW_RGB;
    // The whole array is copied when the call is recorded, not just the region, so offset and
    // scanlength still index correctly at replay and later changes by the caller do not affect it.
    // A null rgbData throws here.
    op.objParam = new int[rgbData.length];
    System.arraycopy(rgbData, 0, (int[]) op.objParam, 0, rgbData.length);
    op.intParam1 = offset;
    op.intParam2 = scanlength;
    op.intParam3 = x;
    op.intParam4 = y;
    op.intParam5 = width;
    op.intParam6 = height;
    op.boolParam = processAlpha;
    this.paints.add(op);
  }

  @Override
  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    PaintOp op = new PaintOp();
    op.type = FILL_TRIANGLE;
    op.intParam1 = x1;
    op.intParam2 = y1;
    op.intParam3 = x2;
    op.intParam4 = y2;
    op.intParam5 = x3;
    op.intParam6 = y3;
    this.paints.add(op);
  }

  @Override
  public void drawRegion(Image src, int x_src, int y_src, int width, int height,
      int transform, int x_dst, int y_dst, int anchor)
  {
    // The intParams follow the drawRegion argument order: source x, y, width and height, then
    // transform, then destination x, y and anchor, which is the order apply passes them back.
    PaintOp op = new PaintOp();
    op.type = DRAW_REGION;
    op.objParam = src;
    op.intParam1 = x_src;
    op.intParam2 = y_src;
    op.intParam3 = width;
    op.intParam4 = height;
    op.intParam5 = transform;
    op.intParam6 = x_dst;
    op.intParam7 = y_dst;
    op.intParam8 = anchor;
    this.paints.add(op);
  }
}
