/*
 * Keeps process-wide GL texture state: named pools that pack images into shared mutable textures,
 * a font texture cache keyed by size, and a list of spare textures for reuse. init must run first,
 * because it creates the pool map and sets the app files directory used for the on-disk image
 * cache. DynamicTexturePool decides where each registered image goes. When
 * Canvas.useSystemGLSurfaceView is set, the pool also writes the image's bitmaps to cache files,
 * so onContextChanged can upload them again after the GL context is replaced. update binds every
 * pool texture whenever it gets a non-null context, and clear tears everything down.
 */
package com.tordetix.android.opengl;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Canvas;

public class GLTextureManager {
    public static final int IMAGE_TEXTURE_WIDTH = 1024;
    public static final int IMAGE_TEXTURE_HEIGHT = 1024;
    public static final int FONT_TEXTURE_WIDTH = 1024;
    public static final int FONT_TEXTURE_HEIGHT = 1024;
    
    /**
     * Last context given to update or onContextChanged; clear and DynamicTexturePool.clear pass it
     * when destroying textures.
     */
    protected static GL10 latestGL;
    protected static Map<String, DynamicTexturePool> dynamicPool;
    /**
     * Names of pools whose textures get setSmoothScale(false). The set is read only when a pool
     * creates a texture, so changing it leaves existing textures untouched.
     */
    protected static Set<String> nonSmoothPools = new HashSet<String>();
    /**
     * Keyed by point size alone, so different typefaces at the same size share one entry.
     */
    protected static Map<Integer, GLFontTexture> fontTextureCache = new HashMap<Integer, GLFontTexture>();
    /**
     * Spare textures handed back by unregistering or clearing pools; createMutableTexture takes
     * from here before allocating.
     */
    protected static List<GLMutableTexture> recycledTexture = new ArrayList<GLMutableTexture>();
    protected static File cacheDir;
    
    public static void init(Context context) {
        dynamicPool = new HashMap<String, DynamicTexturePool>();
        // Cache files go directly in this directory, named after the image with a .cache suffix.
        cacheDir = context.getFilesDir();
    }
    
    public static void update(GL10 gl) {
        latestGL = gl;
        // A null context skips binding but still replaces latestGL.
        if (gl != null) {
            Iterator<DynamicTexturePool> itor = dynamicPool.values().iterator();
            while (itor.hasNext()) {
                DynamicTexturePool p = itor.next();
                p.applyAll(gl);
            }
        }
    }
    
    /**
     * Returns the first spare whose size matches exactly and removes it from the list, so it
     * cannot be handed out twice. With no match, such as a 512x512 request when only 1024x1024
     * spares exist, a new texture is allocated.
     */
    protected static GLMutableTexture createMutableTexture(int width, int height) {
        for (int i = 0; i < recycledTexture.size(); i++) {
            GLMutableTexture texture = recycledTexture.get(i);
            if (texture.getWidth() == width &&
                    texture.getHeight() == height) {
                recycledTexture.remove(i);
                return texture;
            }
        }
        return new GLMutableTexture(width, height);
    }
    
    /**
     * Pools are cleared with destroy=true, so their textures are freed with latestGL rather than
     * moved to the spare list.
     */
    public static void clear() {
        Iterator<GLTextureManager.DynamicTexturePool> itor = dynamicPool.values().iterator();
        while (itor.hasNext()) {
            GLTextureManager.DynamicTexturePool p = itor.next();
            p.clear(true);
        }
        // A new map replaces the old one, so pool sizes are forgotten too; nonSmoothPools is kept.
        dynamicPool = new HashMap<String, DynamicTexturePool>();
        
        Iterator<GLFontTexture> fontItor = fontTextureCache.values().iterator();
        while (fontItor.hasNext()) {
            fontItor.next().destroy(latestGL);
        }
        fontTextureCache.clear();
        
        Iterator<GLMutableTexture> recycleItor = recycledTexture.iterator();
        while (recycleItor.hasNext()) {
            recycleItor.next().destroy(latestGL);
        }
        recycledTexture.clear();
    }
    
    public static void onContextChanged(GL10 gl) {
        latestGL = gl;
        Iterator<DynamicTexturePool> itor = dynamicPool.values().iterator();
        while (itor.hasNext()) {
            GLTextureManager.DynamicTexturePool p = itor.next();
            p.onContextChanged(gl);
        }
        Iterator<GLFontTexture> fontItor = fontTextureCache.values().iterator();
        while (fontItor.hasNext()) {
            // Font textures are destroyed with a null context rather than the new one and then
            // dropped; registerFont builds fresh ones on the next request.
            fontItor.next().destroy(null);
        }
        fontTextureCache.clear();
        // Spare textures are dropped here without destroy, unlike in clear.
        recycledTexture.clear();
    }
    
    /**
     * Creates the pool if needed; only textures the pool creates afterwards use the new size.
     */
    public static void setTextureSize(String poolName, int width, int height) {
        DynamicTexturePool pool = dynamicPool.get(poolName);
        if (pool == null) {
            pool = new DynamicTexturePool();
            pool.name = poolName;
            dynamicPool.put(poolName, pool);
        }
        pool.textureWidth = width;
        pool.textureHeight = height;
    }
    
    /**
     * Creates the pool on first use; pos is kept as given and used later to release and reload the
     * image's areas.
     */
    public static GLTexture registerDynamicImage(String poolName, String name, GLBitmap[] images, int[][] pos) {
        DynamicTexturePool pool = dynamicPool.get(poolName);
        if (pool == null) {
            pool = new DynamicTexturePool();
            pool.name = poolName;
            dynamicPool.put(poolName, pool);
        }
        return pool.registerImage(name, images, pos);
    }
    
    public static void unregisterDynamicImage(String poolName, String name) {
        DynamicTexturePool pool = dynamicPool.get(poolName);
        if (pool != null) {
            pool.unregisterImage(name);
        }
    }
    
    public static void setNonSmoothPool(String pool, boolean smooth) {
        if (smooth) {
            nonSmoothPools.remove(pool);
        } else {
            nonSmoothPools.add(pool);
        }
    }
    
    public static void clearDynamicPool(String poolName) {
        DynamicTexturePool pool = dynamicPool.get(poolName);
        if (pool != null) {
            // Unlike clear(), the textures are reset and kept on the spare list instead of
            // destroyed.
            pool.clear(false);
        }
    }
    
    /**
     * Not changed here; getReport prints it as t.
     */
    public static int textureCounter = 0;
    
    public static GLFontTexture registerFont(Typeface face, int size) {
        GLFontTexture t;
        // A hit returns the cached texture even if face differs from the one it was built with.
        if (fontTextureCache.containsKey(size)) {
            t = fontTextureCache.get(size);
        } else {
            int w = FONT_TEXTURE_WIDTH;
            int h = FONT_TEXTURE_HEIGHT;
            // Small fonts get a quarter-area texture: size 12 gives 512x512, size 17 gives
            // 1024x1024.
            if (size <= 16) {
                w /= 2;
                h /= 2;
            }
            t = new GLFontTexture(face, size, w, h);
            fontTextureCache.put(size, t);
        }
        return t;
    }
    
    /**
     * Packs images into a list of same-sized textures and records, for each image name, the
     * texture holding it and the areas it occupies. head is the index of the texture tried first,
     * or -1 while the pool is empty.
     */
    protected static class DynamicTexturePool {
        protected String name;
        protected List<GLMutableTexture> pool = new ArrayList<GLMutableTexture>();
        protected int head = -1;
        protected Map<String, GLMutableTexture> imageToTextureMap = new HashMap<String, GLMutableTexture>();
        protected Map<String, int[][]> imageToAreasMap = new HashMap<String, int[][]>();
        protected int textureWidth = IMAGE_TEXTURE_WIDTH;
        protected int textureHeight = IMAGE_TEXTURE_HEIGHT;
        
        public GLTexture registerImage(String name, GLBitmap[] images, int[][] pos) {
            // Registering a name again first frees its old areas, so one name never holds two
            // slots.
            if (imageToTextureMap.containsKey(name)) {
                unregisterImage(name);
            }
            if (head == -1) {
                pool.add(createMutableTexture(textureWidth, textureHeight));
                if (nonSmoothPools.contains(this.name)) {
                    pool.get(pool.size() - 1).setSmoothScale(false);
                }
                head = 0;
            }
            
            GLMutableTexture ret = pool.get(head);
            if (!ret.addImage(images, pos)) {
                // Tries every other texture once, in ring order starting after head. For example,
                // with 3 textures and head=1 it tries 2, then 0, and stops on returning to 1.
                for (int i = (head + 1) % pool.size(); i != head; i = (i + 1) % pool.size()) {
                    ret = pool.get(i);
                    if (ret.addImage(images, pos)) {
                        imageToTextureMap.put(name, ret);
                        imageToAreasMap.put(name, pos);
                        head = i;
                        if (Canvas.useSystemGLSurfaceView) {
                            saveTextureToCache(name, images);
                        }
                        return ret;
                    }
                }
                // No existing texture had room, so a new one is appended. If even this empty
                // texture rejects the images, they cannot fit at this pool's texture size.
                ret = createMutableTexture(textureWidth, textureHeight);
                pool.add(ret);
                if (nonSmoothPools.contains(this.name)) {
                    pool.get(pool.size() - 1).setSmoothScale(false);
                }
                if (!ret.addImage(images, pos)) {
                    throw new IllegalArgumentException("Image file is too large.");
                }
                imageToTextureMap.put(name, ret);
                imageToAreasMap.put(name, pos);
                // The new texture becomes head, so the next image tries it first.
                head = pool.size() - 1 ;
                if (Canvas.useSystemGLSurfaceView) {
                    saveTextureToCache(name, images);
                }
                return ret;
            }
            imageToTextureMap.put(name, ret);
            imageToAreasMap.put(name, pos);
            if (Canvas.useSystemGLSurfaceView) {
                saveTextureToCache(name, images);
            }
            return ret;
        }
        
        public void unregisterImage(String name) {
            GLMutableTexture texture = imageToTextureMap.remove(name);
            if (texture != null) {
                int[][] areas = imageToAreasMap.remove(name);
                texture.releaseAreas(areas);
                if (Canvas.useSystemGLSurfaceView) {
                    deleteTextureFromCache(name);
                }
                // An emptied texture moves to the spare list unless it is the head texture, which
                // stays as the current target. head is reset to 0 because removal shifts later
                // indices; the head texture is still in the pool, so index 0 is valid.
                if (texture.isEmpty() && texture != pool.get(head)) {
                    recycledTexture.add(texture);
                    pool.remove(texture);
                    head = 0;
                }
            }
        }
        
        public void clear(boolean destroy) {
            // With destroy, each texture is freed with latestGL. Otherwise it is reset with reinit
            // and moved to the spare list, where any pool asking for the same size can reuse it.
            for (int i = 0; i < pool.size(); i++) {
                if (destroy) {
                    pool.get(i).destroy(latestGL);
                } else {
                    pool.get(i).reinit();
                    recycledTexture.add(pool.get(i));
                }
            }
            pool.clear();
            head = -1;
            // Cache files are deleted before the maps are cleared, because the map keys supply the
            // file names.
            if (Canvas.useSystemGLSurfaceView) {
                Iterator<String> fileItor = imageToTextureMap.keySet().iterator();
                while (fileItor.hasNext()) {
                    deleteTextureFromCache(fileItor.next());
                }
            }
            imageToTextureMap.clear();
            imageToAreasMap.clear();
        }
        
        public void onContextChanged(GL10 gl) {
            // Every texture is reloaded first. Then each image that has a cache file is drawn back
            // into its recorded areas and bound to the new context; images without a readable file
            // are skipped.
            for (int i = 0; i < pool.size(); i++) {
                pool.get(i).reload();
            }
            Iterator<String> fileItor = imageToTextureMap.keySet().iterator();
            while (fileItor.hasNext()) {
                String fileName = fileItor.next();
                GLBitmap[] bmps = loadTextureFromCache(fileName);
                if (bmps != null) {
                    int[][] pos = imageToAreasMap.get(fileName);
                    GLMutableTexture texture = imageToTextureMap.get(fileName);
                    texture.reloadImages(bmps, pos);
                    texture.bind(gl);
                }
            }
        }
        
        public void applyAll(GL10 gl) {
            for (int i = 0; i < pool.size(); i++) {
                pool.get(i).bind(gl);
            }
        }
    }
    
    /**
     * Writes the bitmap count as an int, then each bitmap in its own save format;
     * loadTextureFromCache reads the same layout. Errors are printed and swallowed, so a failed
     * write only means that image is not restored.
     */
    protected static void saveTextureToCache(String name, GLBitmap[] bmps) {
        try (FileOutputStream fos = new FileOutputStream(new File(cacheDir, name + ".cache"))) {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos, 8192));
            dos.writeInt(bmps.length);
            for (int i = 0; i < bmps.length; i++) {
                bmps[i].save(dos);
            }
            dos.flush();
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected static void deleteTextureFromCache(String name) {
        File file = new File(cacheDir, name + ".cache");
        file.delete();
    }
    
    /**
     * Returns null when the file is missing or unreadable, which onContextChanged treats as
     * nothing to reload.
     */
    protected static GLBitmap[] loadTextureFromCache(String name) {
        try (FileInputStream fis = new FileInputStream(new File(cacheDir, name + ".cache"))) {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(fis, 8192));
            int count = dis.readInt();
            GLBitmap[] bitmaps = new GLBitmap[count];
            for (int i = 0; i < count; i++) {
                bitmaps[i] = GLBitmap.load(dis);
            }
            dis.close();
            return bitmaps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Debug line: pool count, cached fonts, textureCounter, spare textures and native heap bytes
     * allocated.
     */
    public static String getReport() {
        return "p: " + dynamicPool.size() + ", f: " + fontTextureCache.size() + ", t: " + textureCounter + ", c:" + recycledTexture.size() + ", m: " + Debug.getNativeHeapAllocatedSize();
    }
}
