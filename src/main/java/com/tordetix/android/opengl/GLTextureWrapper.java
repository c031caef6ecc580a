/*
 * Holds a texture plus a growable list of rectangular areas in it. defineArea stores each area's
 * pixel rectangle and precomputed texture coordinates, and getAreaParam copies those coordinates,
 * optionally mirrored, into a caller's buffer. clear forgets the areas but keeps the arrays for
 * reuse.
 */
package com.tordetix.android.opengl;

public class GLTextureWrapper {
    protected GLTexture texture;
    /**
     * Twelve ints per area: six (u, v) pairs for two triangles, each stored as raw float bits.
     */
    protected int[] subImagePos;
    /**
     * Four shorts per area: x, y, width and height in pixels; values outside the short range wrap.
     */
    protected short[] subImageSize;
    protected int subImageCount = 0;
    
    public GLTextureWrapper(GLTexture t, int capacity) {
        texture = t;
        subImagePos = new int[capacity * 12];
        subImageSize = new short[capacity * 4];
    }
    
    public GLTexture getTexture() {
        return texture;
    }
    
    /**
     * Writes 12 ints starting at buf[pos]. base+0 and base+2 hold the left and right u, and base+1
     * and base+5 hold the two v values. A trans outside 0 to 7 writes nothing.
     */
    public void getAreaParam(int index, int trans, int[] buf, int pos) {
        final int base = index * 12;
        
        final int x1;
        final int y1;
        final int x2;
        final int y2;
        switch (trans) {
        case 0:
        case 5:
            System.arraycopy(subImagePos, base, buf, pos, 12);
            return;
        case 1:
        case 4:
            // flip vertically
            x1 = subImagePos[base + 0];
            y1 = subImagePos[base + 5];
            x2 = subImagePos[base + 2];
            y2 = subImagePos[base + 1];
            break;
        case 2:
        case 7:
            // flip horizontally
            x1 = subImagePos[base + 2];
            y1 = subImagePos[base + 1];
            x2 = subImagePos[base + 0];
            y2 = subImagePos[base + 5];
            break;
        case 3:
        case 6:
            // rotate 180
            x1 = subImagePos[base + 2];
            y1 = subImagePos[base + 5];
            x2 = subImagePos[base + 0];
            y2 = subImagePos[base + 1];
            break;
        default:
            return;
        }
        
        // Same vertex order as defineArea; only which edge values land in each slot changes.
        buf[pos++] = x1;
        buf[pos++] = y1;
        buf[pos++] = x2;
        buf[pos++] = y1;
        buf[pos++] = x1;
        buf[pos++] = y2;
        buf[pos++] = x2;
        buf[pos++] = y1;
        buf[pos++] = x1;
        buf[pos++] = y2;
        buf[pos++] = x2;
        buf[pos++] = y2;
    }
    
    public int getAreaX(int index) {
        return subImageSize[index * 4 + 0];
    }
    
    public int getAreaY(int index) {
        return subImageSize[index * 4 + 1];
    }
    
    public int getAreaWidth(int index) {
        return subImageSize[index * 4 + 2];
    }
    
    public int getAreaHeight(int index) {
        return subImageSize[index * 4 + 3];
    }
    
    public int getAreaCount() {
        return subImageCount;
    }
    
    public int defineArea(int x, int y, int w, int h) {
        // When full, both arrays grow by half the current capacity in areas, at least one. With
        // capacity 8, 96 ints become 144 and 32 shorts become 48, which is 12 areas in each.
        if (subImageCount >= subImagePos.length / 12) {
            int[] newarr = new int[subImagePos.length + Math.max(1, subImagePos.length / 24) * 12];
            System.arraycopy(subImagePos, 0, newarr, 0, subImagePos.length);
            subImagePos = newarr;
            short[] newarr2 = new short[subImageSize.length + Math.max(1, subImageSize.length / 8) * 4];
            System.arraycopy(subImageSize, 0, newarr2, 0, subImageSize.length);
            subImageSize = newarr2;
        }
        subImageSize[subImageCount * 4 + 0] = (short)x;
        subImageSize[subImageCount * 4 + 1] = (short)y;
        subImageSize[subImageCount * 4 + 2] = (short)w;
        subImageSize[subImageCount * 4 + 3] = (short)h;
        
        // y1 is the y+h edge and y2 the y edge. For example, on a 1024x1024 texture, x=256, y=0,
        // w=128, h=64 gives u from 0.25 to 0.375 and v from 0.0625 down to 0.
        float x1 = (float)x / texture.width, y1 = (float)(h + y) / texture.height, x2 = x1 + (float)w / texture.width, y2 = y1 - (float)h / texture.height;
        int x1i = Float.floatToRawIntBits(x1);
        int x2i = Float.floatToRawIntBits(x2);
        int y1i = Float.floatToRawIntBits(y1);
        int y2i = Float.floatToRawIntBits(y2);
        
        // texture coordinates of the area's two triangles, kept as raw float bits
        int pos = subImageCount * 12;
        subImagePos[pos++] = x1i;
        subImagePos[pos++] = y1i;
        subImagePos[pos++] = x2i;
        subImagePos[pos++] = y1i;
        subImagePos[pos++] = x1i;
        subImagePos[pos++] = y2i;
        subImagePos[pos++] = x2i;
        subImagePos[pos++] = y1i;
        subImagePos[pos++] = x1i;
        subImagePos[pos++] = y2i;
        subImagePos[pos++] = x2i;
        subImagePos[pos++] = y2i;
                
        subImageCount++;
        return subImageCount - 1;
    }
    
    /**
     * Old entries stay in the arrays and are overwritten by later defineArea calls.
     */
    public void clear() {
        subImageCount = 0;
    }
}
