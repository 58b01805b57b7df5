/*
 * Reads a packed theme file (a length-prefixed config text followed, type by type, by
 * length-prefixed image entries) and keeps one ThemeData per file path in a static map.
 * initThemeData parses the config into the theme name and each type's name and entry count, and
 * the theme code is the file's parent directory name. getBitmap walks this layout to decode one
 * image. initCache decodes each type's images once into square PNG previews, kept in a per-type
 * cache file tracked through CacheSQL, and getCacheBitmap reads them back. isAvailable checks a
 * file's layout and registers its theme, while a static priority list can reorder how types are
 * listed.
 */
package iec.ias.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import iec.utils.Utils;
import iec.utils.UtilsBitmap;
import iec.utils.UtilsStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ThemeData {
	/**
	 * Registry keyed by theme file path. The constructor adds itself before parsing, so re-reading
	 * a known path updates that same instance instead of replacing it.
	 */
	private static Map<String,ThemeData> MAPS = new HashMap<String,ThemeData>();
	
	public static ThemeData getThemeFromPath(String path){
		return MAPS.get(path);
	}
	/**
	 * Two themes are equal only when this one has a theme code and it equals the other's. A theme
	 * without a code equals nothing, itself included.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ThemeData) {
			if (themeCode != null) {
				return themeCode.equals(((ThemeData)o).getThemeCode());
			}
		}
		return false;
	}
	/**
	 * For a known path, re-parses configText into the registered instance, so existing holders see
	 * the new data. Otherwise the constructor creates and registers one.
	 */
	static ThemeData getThemeFromLocal(String configText,String path){
		if (MAPS.containsKey(path)) {
			MAPS.get(path).initThemeData(configText,path);
		}
		else {
			new ThemeData(configText, path);
		}
		
		return MAPS.get(path);
	}
	private ThemeData(String configText,String path){
		MAPS.put(path, this);
		initThemeData(configText, path);
	}
	private void initThemeData(String configText,String path){

		this.path = path;
		// Clearing the permutation makes the next priority lookup rebuild it for the new type
		// list.
		index_Priority = null;
		// configText has the form head:name;type:count;type:count. The part after the first
		// segment's colon is the theme name and each later segment is a type, so
		// "x:Spring;memo:3;bg:5" gives name Spring, types [memo, bg] and counts [3, 5]. A segment
		// without a colon or a non-numeric count throws.
		String[] temps = configText.split(";");
		content_type_names = new String[temps.length -1 ];
		content_type_counts = new int[temps.length -1 ];
		themeName = temps[0].split(":")[1];
		// The theme code is the parent directory name, spring for a/spring/t.dat. With fewer than
		// two segments it keeps its previous value, which is null for a new instance.
		String[] pathS = path.split(File.separator);
		if (pathS.length >= 2) {
			themeCode = pathS[pathS.length -2];
		}
		for (int i = 1; i < temps.length; i++) {
			String[] typeData = temps[i].split(":");
			content_type_names[i-1] = typeData[0];
			content_type_counts[i-1] = Integer.parseInt(typeData[1]);
		}
		
	}
	private String path;
	private String themeName;
	private String themeCode;


	public String getThemeCode(){
		return themeCode;
	}
	public String getThemeName(){
		return themeName;
	}
	/**
	 * Number of types. Both arrays are built with the same length, so this is simply the type
	 * count.
	 */
	public int getContentTypeCounts(){
		return Math.min(content_type_names.length, content_type_counts.length);
	}
	/**
	 * Type names, in order, that getTypeNameOf and getTypeCountsOf move to the front. The list is
	 * shared by every instance.
	 */
	private static String[] Priorities = null;
	/**
	 * Copies the array, so later changes by the caller do not affect ordering. Passing null keeps
	 * the current list.
	 */
	public static void setPriority(String[] priorities){
		if (null != priorities){
			Priorities = new String[priorities.length];
			for (int i = 0; i < priorities.length; i++) {
				Priorities[i] = priorities[i];
			}
		}
		
	}
	
	
	/**
	 * Maps a displayed position to an index in content_type_names. It stays null until first
	 * needed after each parse.
	 */
	private int[] index_Priority = null;
	/**
	 * Builds, only once per loaded config, a permutation that moves the types named in Priorities
	 * to the front in priority order, matched case-insensitively. The rest keep their relative
	 * order. Example: names [a, b, c] with priorities [c, a] give [2, 0, 1], i.e. c, a, b. Later
	 * setPriority calls do not rebuild it.
	 */
	private void initIndexArray(){
		if (index_Priority == null) {
			index_Priority = new int[content_type_names.length];
			for (int i = 0; i < index_Priority.length; i++) {
				index_Priority[i] = i;
			}
			// 根据优先级对数列进行重组
			int indexToChange = 0;
			// indexToChange is the first slot not yet taken by a matched priority. A priority with
			// no matching name, or a repeated one, finds nothing from that slot on and takes no
			// slot.
			for (int i = 0; i < Priorities.length; i++) {
				int indexNow = -1;
				for (int j = indexToChange; j < index_Priority.length; j++) {
					String typeNameInPosition = content_type_names[index_Priority[j]];
					if (Priorities[i].equalsIgnoreCase(typeNameInPosition)) {
						indexNow = j;
						break;
					}
				}
				if (indexNow >= 0) {
					int priorityInt = index_Priority[indexNow];
					// Rotates the match into slot indexToChange, shifting the slots between right
					// by one. When the match already sits in that slot the copy length is 0 and
					// nothing moves.
					System.arraycopy(index_Priority, indexToChange, index_Priority, indexToChange + 1, indexNow - indexToChange);
					index_Priority[indexToChange] = priorityInt;
					indexToChange++;
				}
			}
		} 
	}
	/**
	 * With a priority list set, index is a position in the priority order; otherwise it is the
	 * position in the config. Out-of-range positions throw.
	 */
	public String getTypeNameOf(int index){
		String s;
		if (Priorities != null && Priorities.length > 0) {
			initIndexArray();
			s = content_type_names[index_Priority[index]];
		}else {
			s = content_type_names[index];
		}
		return s;
	}
	
	/**
	 * Uses the same position rules as getTypeNameOf, so a name and its count always come from the
	 * same type.
	 */
	public int getTypeCountsOf(int index){
		if (Priorities != null && Priorities.length > 0) {
			initIndexArray();
			return content_type_counts[index_Priority[index]];
		}else {
			return content_type_counts[index];
		}
	}
	/**
	 * Matches case-sensitively, unlike the priority matching. With priorities set it still returns
	 * the index in config order, not the reordered position. Null or an unknown name gives -1.
	 */
	public int indexOfTypeName(String typeName){
		if (typeName == null) {
			return -1;
		}
		if (Priorities != null && Priorities.length > 0) {
			initIndexArray();
			for (int i = 0; i < index_Priority.length; i++) {
				if (typeName.equals(content_type_names[index_Priority[i]])) {
					return index_Priority[i];
				}
			}
		}else {
			for (int i = 0; i < content_type_names.length; i++) {
				if (typeName.equals(content_type_names[i])) {
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Names the cache file for a type by interleaving the theme code with the upper-cased type
	 * name.
	 */
	public String getTypeCacheName(String cateName){
		return MixString(themeCode, cateName.toUpperCase(Locale.ENGLISH));
	}
	/**
	 * Alternates characters and then appends the rest of the longer string, so ("ab", "MEMO")
	 * gives "aMbEMO". If either string is null the other is returned, or null if both are.
	 */
	private static String MixString(String first,String second){
		StringBuffer sb = new StringBuffer();
		if (first != null&&second != null) {
			for (int i = 0; i < first.length()||i<second.length(); i++) {
				if (i < first.length()) {
					sb.append(first.charAt(i));
				}
				if (i<second.length()) {
					sb.append(second.charAt(i));
				}
			}
			return sb.toString();
		}
		return first==null?second:first;
	}
	private String[] content_type_names;
	private int[] content_type_counts;
	
	/**
	 * Side length in pixels of the square previews and icons. THEME_ICON_H also decides which
	 * icons get scaled.
	 */
	public static int THEME_PREVIEW_H = 200,THEME_ICON_H=200;
	
	/**
	 * Reads only the icon's bounds first. An icon smaller than THEME_ICON_H on both sides is
	 * decoded as it is, while a larger one comes from a scaled copy that is built and saved on
	 * first use. Any exception or out-of-memory error gives null.
	 */
	public static Bitmap getThemeIcon(String themeCode){
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(GeneralProduct.getRootPath()+themeCode+File.separator+"t_icon.gif", opt);
			
			if (opt.outWidth < THEME_ICON_H && opt.outHeight < THEME_ICON_H) {
				return BitmapFactory.decodeFile(GeneralProduct.getRootPath()+themeCode+File.separator+"t_icon.gif");
			}else {
				Bitmap bitmap_temp1,bitmap_temp_scale;
				// replace applies only to the literal, so the scaled copy sits beside the icon as
				// t_icon_200.gif at the default height.
				String icon_path = GeneralProduct.getRootPath()+themeCode+File.separator+"t_icon.gif".replace("icon", "icon_"+THEME_ICON_H);
				bitmap_temp_scale = BitmapFactory.decodeFile(icon_path);
				if (bitmap_temp_scale == null) {
					// inSampleSize takes the floor of the ratio. A 900x600 icon gives 4.5, so 4,
					// which decodes about 225x150; createMyIconBitmap then fits that, centered,
					// into the 200x200 square.
					float scale = Math.max(opt.outHeight,opt.outWidth)/(float)(THEME_ICON_H);
					opt.inJustDecodeBounds = false;
					opt.inSampleSize = (int)(scale);
					bitmap_temp1 = BitmapFactory.decodeFile(GeneralProduct.getRootPath()+themeCode+File.separator+"t_icon.gif",opt);
					bitmap_temp_scale = createMyIconBitmap(bitmap_temp1, false);
					bitmap_temp1.recycle();
					UtilsBitmap.saveBitmapToSdPNG(bitmap_temp_scale, icon_path);
				}
				return bitmap_temp_scale;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public Bitmap getThemeIcon(){
		return getThemeIcon(themeCode);
	}
	
	/**
	 * Decodes entry index of type cateName straight from the theme file, passing opt to the
	 * decoder when it is given. Returns null when the file is missing, the entry length is
	 * negative or larger than the file, or reading or decoding fails.
	 */
	public Bitmap getBitmap(String cateName,int index,CacheSQL sql,BitmapFactory.Options opt){
		File file = new File(path);
		if (file.exists()) {
			String cacheFile = getTypeCacheName(cateName);
			// Uses the start offset stored in the cache row when it parses as a number. Any other
			// value leaves -1, and the offset is then found by walking the file.
			String startPos = sql.getDataByMainPrpt(cacheFile,"dest_start_index");
			int pos = -1;
			try {
				pos = Integer.parseInt(startPos);
			} catch (Exception e) {}
			
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buffer = new byte[4];
				
				// The walk skips the config, then every entry of each type before cateName. If no
				// type matches, all types are skipped and the read lands past the last entry.
				if (-1 == pos) {
					fis.read(buffer);
					fis.skip(Utils.bytesToInt(buffer));
					
					for (int i = 0; i < content_type_names.length; i++) {
						if (cateName.equals(content_type_names[i])) {
							break;
						}else {
							for (int j = 0; j < content_type_counts[i]; j++) {
								fis.read(buffer);
								fis.skip(Utils.bytesToInt(buffer));
							}
						}
					}
				}else {
					fis.skip(pos);
				}
				
				// Skips the earlier entries of this type, each a 4-byte length followed by its
				// data.
				for (int i = 0; i < index; i++) {
					fis.read(buffer);
					fis.skip(Utils.bytesToInt(buffer));
				}
				fis.read(buffer);
				
				int dataLength = Utils.bytesToInt(buffer);
				if (dataLength < 0 || dataLength > file.length()) {
					fis.close();
					return null;
				}
				byte[] datas = new byte[dataLength];
				fis.read(datas);
				fis.close();
				try {
					if (opt == null) {
						return BitmapFactory.decodeByteArray(datas, 0, datas.length);
					}else {
						return BitmapFactory.decodeByteArray(datas, 0, datas.length,opt);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public Bitmap getBitmap(String cateName,int index,CacheSQL sql){
		return getBitmap(cateName, index, sql,null);
	}
	
	// cache function
	
	
public static boolean cacheExist(String root,String cacheFile,CacheSQL sql){
    	
    	// A cache counts as valid only when its database row exists and the row's fourth field,
    	// the recorded size, equals the cache file's length. An unparsable size stays 0, so only
    	// an empty file would match it.
    	String[] sql_data = sql.getDataByMainPrpt(cacheFile);
    	
    	File cf = new File(root+cacheFile);
    	
    	if (sql_data != null) {
			int sqlSize = 0;
			try {
				sqlSize = Integer.parseInt(sql_data[3]);
			} catch (Exception e) {
			}
    		if (cf.exists() && cf.length() == sqlSize) {
				return true;
			}
		}
    	
    	return false;
    }
    
    /**
     * 在当前线程中对当前主题类进行预览图片的缓存的初始化工作
     * @param sql
     */
    public boolean initCache(CacheSQL sql,String root){
    	// pos counts the bytes consumed from the theme file, so it always equals the current file
    	// offset; the offsets written into the cache depend on this.
    	try {
			FileInputStream fis = new FileInputStream(path);
			
			int pos = 0;
			byte[] bytes = new byte[4];
			
			pos+=fis.read(bytes);
			int length = Utils.bytesToInt(bytes);
			
			pos += fis.skip(length);
			for (int i = 0; i < content_type_names.length; i++) {
				String cateName = content_type_names[i];
				// Only the type named exactly "memo" gets top-left square crops; every other type
				// is fitted whole.
				boolean cut_square = "memo".equals(cateName);
				String cacheFile = getTypeCacheName(cateName);
				
				// cache exist ,than check and pass this cate
				if (cacheExist(root,cacheFile,sql)) {
					// A valid cache still needs its type's entries skipped, to keep pos and the
					// stream aligned with the next type.
					for (int j = 0; j < content_type_counts[i]; j++) {
						pos+=fis.read(bytes);
						int length1 = Utils.bytesToInt(bytes);
						
						pos += fis.skip(length1);
					}
					continue;
				}
				
				try {
					File cf = new File(root+cacheFile);
					if (!cf.exists()) {
						if (!cf.getParentFile().exists()){
							cf.getParentFile().mkdirs();
						}
						cf.createNewFile();
					}
					// Rewrites this type's cache file from the start, dropping any stale content.
					FileOutputStream fos = new FileOutputStream(cf);
					
					Bitmap bitmap,preBit;
					
					// startPos is the offset of this type's first entry, saved as the last field
					// of the cache row.
					int startPos = pos;
					int count = content_type_counts[i];
					for (int j = 0; j < count; j++) {
						// tempP is the offset of this entry's length field in the theme file. It
						// becomes the first 4 bytes of the entry's cache record.
						int tempP = pos;
						pos+=fis.read(bytes);
						int length1 = Utils.bytesToInt(bytes);
						// A negative length, or one longer than the bytes left, aborts the whole
						// build and leaves this type's cache file partly written with no updated
						// row.
						if (length1 < 0 || length1 > fis.available()) {
							fos.close();
							fis.close();
							return false;
						}
						byte[] datas = new byte[length1];
						pos+=fis.read(datas);
						
						try {
							bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
							// A decode that returns null gives a null preview, which
							// getBufferOfBit writes as an empty record, so the entry keeps its
							// slot.
							preBit = createMyPreviewBitmap(bitmap, cut_square);
							
							byte[] prebuffer = getBufferOfBit(tempP, preBit);
							
							fos.write(prebuffer);
							if (bitmap != null) {
								bitmap.recycle();
							}
							if (preBit != null) {
								preBit.recycle();
							}
						} catch (IOException e) {
							e.printStackTrace();
							fos.close();
							fis.close();
							return false;
						}catch (OutOfMemoryError e) {
							e.printStackTrace();
							// the entry keeps its slot, empty, so later entries keep their indexes
							fos.write(getBufferOfBit(tempP, null));
						}
					
					}
					
					fos.flush();
					fos.close();
					
					String count_str = String.valueOf(count);
					String filesize_str = String.valueOf(cf.length());
					String startpos_str = String.valueOf(startPos);
					// The row is written only after the file is closed, so the recorded size
					// matches the finished file that cacheExist will compare against.
					sql.updateDatas(cacheFile, new String[]{getThemeCode(),cateName,count_str,filesize_str,startpos_str});
					
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
				
				
			
			}
			
			
			fis.close();
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	// Returns true even when a type's cache failed with an I/O error inside the loop, because
    	// those errors are only logged.
    	return true;
    }
	
	/**
     * 按目标尺寸创建方形缩放图片
     * @param bit 原图
     * @param cut_square_part 是否需要截取方形部分 true:从(0,0)开始截正方形；false:整图居中缩放
     * @return
     */
    private static Bitmap createMyIconBitmap(Bitmap bit,boolean cut_square_part){
    	return createMyScaleBitmap(bit, cut_square_part, THEME_ICON_H);
    }
    private static Bitmap createMyPreviewBitmap(Bitmap bit,boolean cut_square_part){
    	return createMyScaleBitmap(bit, cut_square_part, THEME_PREVIEW_H);
    }
    /**
     * Draws bit into a new transparent square of side targetH. With cut_square_part, the shorter
     * side is scaled to targetH from the top-left corner, so a 400x300 image at 200 keeps its
     * top-left 300x300 region. Otherwise the longer side is scaled about the center, so 400x300
     * becomes 200x150 with 25 empty pixels above and below. A null bit gives null.
     */
    private static Bitmap createMyScaleBitmap(Bitmap bit,boolean cut_square_part,int targetH){
    	Bitmap bitmap = null;
    	float scale = 0;
    	Canvas canvas;
    	if (bit != null) {
    		bitmap = Bitmap.createBitmap(targetH, targetH, Bitmap.Config.ARGB_8888);
    		canvas = new Canvas(bitmap);
			if (cut_square_part) {
				int toH = Math.min(bit.getWidth(), bit.getHeight());
				scale = targetH / (float)toH;

	    		canvas.scale(scale, scale);
	    		canvas.drawBitmap(bit, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
	    	}else{
	    		int toH = Math.max(bit.getWidth(), bit.getHeight());
	    		scale = targetH / (float)toH;
	    		canvas.scale(scale, scale,targetH/2,targetH/2);
	    		canvas.drawBitmap(bit, targetH/2-bit.getWidth()/2, targetH/2-bit.getHeight()/2, new Paint(Paint.ANTI_ALIAS_FLAG));
	    	}
		}
    	return bitmap;
    }
    
    /**
     * Builds one cache record: tempP, then the PNG length, then the PNG bytes. A null bitmap, or
     * any failure while writing or reading the temp file, gives an 8-byte record with length 0.
     */
    private static byte[] getBufferOfBit(int tempP,Bitmap previewBit){
    	byte[] buffer;
    	if (previewBit != null) {
    		try {
    			File previewFile = UtilsStorage.getTempFile();
				FileOutputStream pfos = new FileOutputStream(previewFile);
				
				previewBit.compress(Bitmap.CompressFormat.PNG, 100, pfos);
				
				pfos.flush();
				pfos.close();
				
				FileInputStream pfis = new FileInputStream(previewFile);
				
				// available() on the just-written temp file gives its full size, which is used as
				// the PNG length.
				int buffersize = pfis.available();
				buffer = new byte[8+ buffersize];
				byte[] tempPosBs = Utils.intToByteArray(tempP);
				byte[] lengthBs = Utils.intToByteArray(buffersize);
				// Copies both ints in one loop, the offset to bytes 0-3 and the length to bytes
				// 4-7, so the layout assumes 4-byte ints.
				for (int i = 0; i < tempPosBs.length; i++) {
					buffer[i] = tempPosBs[i];
					buffer[i+4] = lengthBs[i];
				}
				
				pfis.read(buffer,8, buffersize);
				pfis.close();
				previewFile.delete();
				return buffer;
				
			} catch (Exception e) {
				buffer = new byte[8];
				byte[] tempPosBs = Utils.intToByteArray(tempP);
				byte[] lengthBs = Utils.intToByteArray(0);
				for (int i = 0; i < tempPosBs.length; i++) {
					buffer[i] = tempPosBs[i];
					buffer[i+4] = lengthBs[i];
				}
			}
		}else {
			buffer = new byte[8];
			byte[] tempPosBs = Utils.intToByteArray(tempP);
			byte[] lengthBs = Utils.intToByteArray(0);
			for (int i = 0; i < tempPosBs.length; i++) {
				buffer[i] = tempPosBs[i];
				buffer[i+4] = lengthBs[i];
			}
		}
    	return buffer;
    }
    
    
    
	/**
	 * Decodes every record of the type's cache file in order. The list is empty when the cache is
	 * not valid, and reading stops at the first short header or short data read.
	 */
	public List<Bitmap> getCacheBitmap(String root,String cateName,CacheSQL sql){
    	String cacheFile = getTypeCacheName(cateName);
    	
    	List<Bitmap> list = new ArrayList<Bitmap>();
    	
    	
    	if (cacheExist(root,cacheFile,sql)) {
    		File cf = new File(root+cacheFile);
			try {
				FileInputStream fis = new FileInputStream(cf);
				byte[] buffer = new byte[4];
				
				// The first 4 bytes of each record, the source offset, are read and discarded.
				fis.read(buffer);
				int n = fis.read(buffer);
				int length = Utils.bytesToInt(buffer);
				
				byte[] data = new byte[length];
				
				// A zero-length record still passes this test, since reading into an empty array
				// returns 0, so it does not end the list early.
				while (n == buffer.length && fis.read(data) == data.length) {
					try {
						list.add(BitmapFactory.decodeByteArray(data, 0, data.length));
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					fis.read(buffer);
					n = fis.read(buffer);
					data = new byte[Utils.bytesToInt(buffer)];
				}
				
				fis.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return list;
    }
	
	/**
	 * Returns the record at position index, counted from 0, or null when the cache is not valid or
	 * reading or decoding fails.
	 */
	public Bitmap getCacheBitmap(String root,String cateName,int index,CacheSQL sql){
    	String cacheFile = getTypeCacheName(cateName);
    	
    	if (cacheExist(root,cacheFile,sql)) {
    		File cf = new File(root+cacheFile);
			try {
				FileInputStream fis = new FileInputStream(cf);
				byte[] buffer = new byte[4];
				
				fis.read(buffer);
				fis.read(buffer);
				int length = Utils.bytesToInt(buffer);
				
				int count_down = index;
				// Each step skips the current record's data, then reads the next record's offset
				// and length. For index 2 the loop runs twice and leaves the third record's
				// length.
				while (count_down>0) {
					fis.skip(length);
					fis.read(buffer);
					fis.read(buffer);
					length = Utils.bytesToInt(buffer);
					count_down--;
				}
				
				byte[] data = new byte[length];
				if (fis.read(data) == length) {
					try {
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						fis.close();
						return bitmap;
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				
				fis.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return null;
    }
    
    /**
     * Checks a theme file's structure: a config length that fits, a complete config, and then
     * exactly the summed type counts of entries, each fully skipped, ending on the last byte.
     * Parsing the config registers or refreshes the theme for this absolute path even when the
     * later checks fail.
     */
    public static boolean isAvailable(File file) {
    	
    	try (FileInputStream fis = new FileInputStream(file)) {
    		int size = fis.available();
    		int pos = 0;
    		
    		byte[] bytes = new byte[4];
    		long n;
    		
    		n = fis.read(bytes);
    		if (n == bytes.length) {//表示成功读取一个int
    			pos+=n;
			}else {
				fis.close();
				return false;
			}
    		int length = Utils.bytesToInt(bytes);
    		// A negative length, or one beyond the remaining bytes, rejects the file before any
    		// buffer is allocated.
    		if (length < 0 || length > size - pos) {
    			fis.close();
    			return false;
    		}
    		byte[] configBytes = new byte[length];
    		n = fis.read(configBytes);
    		if (n == configBytes.length) {
    			pos+=n;
				ThemeData themedata = getThemeFromLocal(new String(configBytes), file.getAbsolutePath());
				
				int totalCount = 0;
				for (int i = 0; i < themedata.content_type_counts.length; i++) {
					totalCount+=themedata.content_type_counts[i];
				}
				
				// Counts [3, 5] expect 8 entries in a row, whatever the type boundaries.
				for (int count = 0; count < totalCount; count++) {
					//循环读取图片主体长度和图片主体
					n = fis.read(bytes);
					if (n != bytes.length) {
						fis.close();
						return false;
					}else {
						pos+=n;
					}
					
					length = Utils.bytesToInt(bytes);
					
					n = fis.skip(length);
					if (n != length) {
						fis.close();
						return false;
					}
					else {
						pos+=n;
					}
				}
				
				fis.close();
				// Any trailing bytes after the last entry make the file invalid.
				if (pos == size) {
					return true;
				}
				
			}else {
				fis.close();
			}
    		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// a malformed config, see initThemeData
			e.printStackTrace();
		}
    	return false;
	}
}
