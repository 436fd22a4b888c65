/*
 * Loads numbered assets from resource packs on the classpath. An id carries a part number above
 * its low 10 bits and the asset's index within that part in those bits. Every public accessor
 * calls selectPart first; the first time an id names a new part, selectPart reads that part's
 * header: asset sizes, one flag byte each and the packed data block. An asset is then cut out of
 * the shared data array at the sum of the earlier sizes, or, when a part is not held in memory,
 * read from its own file. ImageLoader turns that slice into an Image or a stream.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {
  /**
   * Number of the part whose header was last loaded, or -1 after reset; static, so all instances
   * share it.
   */
  protected static int currentPart = -1;
  
  protected byte[] flags;
  
  protected boolean inMemory;
  
  /**
   * Byte length of each asset in the current part, indexed by the low 10 bits of an id.
   */
  protected int[] sizes;
  
  /**
   * Bytes of every asset in the current part laid end to end in index order, which is the order
   * offsetOf relies on.
   */
  protected byte[] data;
  
  protected boolean hasEmbeddedData;
  
  /**
   * Reused by every buildPath call; toString hands each caller its own String.
   */
  private static StringBuffer pathBuffer = new StringBuffer(8);
  
  /**
   * Decodes the sizes[id] bytes that start at offsetOf(id) in the part's block into an Image.
   */
  public Image loadImage(int id, byte[] buffer) {
    selectPart(id);
    id &= 0x3FF;
    byte[] d = getData(id);
    int offset = offsetOf(id);
    // The same swapBlock call runs before and after createImageFromBytes, with identical
    // arguments, around the decode.
    ImageLoader.swapBlock(d, offset, buffer);
    int dataSize = this.sizes[id];
    Image image = ImageLoader.createImageFromBytes(d, offset, dataSize);
    ImageLoader.swapBlock(d, offset, buffer);
    return image;
  }
  
  /**
   * Returns a new array of exactly the asset's size, copied from the in-memory block or read from
   * the asset's own file.
   */
  public byte[] readBytes(int id) {
    selectPart(id);
    id &= 0x3FF;
    ImageLoader.touch();
    byte[] dst = new byte[this.sizes[id]];
    if (this.inMemory) {
      System.arraycopy(this.data, offsetOf(id), dst, 0, dst.length);
    } else {
      readPart(id, dst);
    } 
    return dst;
  }
  
  /**
   * Fills dst completely from "/RP<part>part<index>.rp". A short file or read error becomes a
   * RuntimeException, and the stream is closed either way.
   */
  protected void readPart(int id, byte[] dst) {
    DataInputStream input = openResource(pathFor(currentPart, id));
    try {
      input.readFully(dst, 0, dst.length);
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    } finally {
      try {
        input.close();
      } catch (Exception ex) {}
    } 
  }
  
  public DataInputStream openStream(int id) {
    selectPart(id);
    id &= 0x3FF;
    byte[] d = getData(id);
    int offset = offsetOf(id);
    int dataSize = this.sizes[id];
    return ImageLoader.openStream(d, offset, dataSize);
  }
  
  /**
   * Sums the sizes of all earlier assets, so with sizes {10, 20, 30} id 2 starts at 30. Outside
   * memory each asset has its own file, so the offset is 0.
   */
  public int offsetOf(int id) {
    selectPart(id);
    int offset = 0;
    id &= 0x3FF;
    if (this.inMemory)
      while (--id >= 0)
        offset += this.sizes[id];  
    return offset;
  }
  
  public byte getFlag(int id) {
    selectPart(id);
    return this.flags[id & 0x3FF];
  }
  
  public int getSize(int id) {
    selectPart(id);
    return this.sizes[id & 0x3FF];
  }
  
  /**
   * Gives the part's whole block, to be read at offsetOf; outside memory it gives only the asset's
   * bytes, which start at offset 0 as offsetOf reports.
   */
  public byte[] getData(int id) {
    selectPart(id);
    return this.inMemory ? this.data : readBytes(id);
  }
  
  // the part number is stored above the low 10 bits of the id
  public void selectPart(int id) {
    // For id 3077 (3 << 10 | 5) this gives part 3 and index 5; part 0 keeps whatever part is
    // loaded.
    int partId = id >> 10;
    if (partId != 0 && partId != currentPart) {
      // Errors while loading are swallowed and currentPart still becomes partId, so the same part
      // is not loaded again on the next call; readHeader's own currentPart of 0 is overwritten
      // here.
      reset();
      if (partId > 0) {
        try {
          ImageLoader.touch();
          DataInputStream input = openPartStream(partId);
          if (input != null) {
            readHeader(input);
            input.close();
          } 
          ImageLoader.touch();
          ImageLoader.touch();
        } catch (Exception ex) {}
        currentPart = partId;
      } 
    } 
  }
  
  void onReset() {}
  
  public boolean readHeader(DataInputStream in) {
    reset();
    currentPart = 0;
    try {
      int p = 0;
      // Bit 0 of the first byte sets the width of each size field: + binds before <<, so 0 gives 2
      // bytes and 1 gives 4.
      int intBytes = 1 + (in.read() & 0x1) << 1;
      char numAssets = in.readChar();
      byte[] sizesData = new byte[intBytes * numAssets];
      in.readFully(sizesData);
      this.sizes = new int[numAssets];
      int totalSize = 0;
      p = 0;
      for (int i = 0; i < numAssets; i++) {
        for (int j = intBytes - 1; j >= 0; j--)
          this.sizes[i] |= (0xFF & sizesData[p++]) << (j << 3); 
        totalSize += this.sizes[i];
      } 
      this.flags = new byte[numAssets];
      in.readFully(this.flags);
      // openPartStream sets this before readHeader runs, so packs opened that way carry their data
      // block after the flags, prefixed by its int length.
      if (this.hasEmbeddedData) {
        this.data = new byte[in.readInt()];
        in.readFully(this.data);
      } 
      return true;
    } catch (Exception ex) {
      reset();
      return false;
    } 
  }
  
  /**
   * Drops the loaded part so the next selectPart with a nonzero part number loads a header again.
   */
  public void reset() {
    sizes = null;
    flags = null;
    data = null;
    currentPart = -1;
    onReset();
    ImageLoader.touch();
  }
  
  public DataInputStream openResource(String path) {
    InputStream input = getClass().getResourceAsStream(path);
    return (input != null) ? new DataInputStream(input) : null;
  }
  
  public DataInputStream openPartStream(int partId) {
    // Packs opened here are read fully into memory, so later lookups slice data instead of opening
    // per-asset files.
    this.inMemory = true;
    this.hasEmbeddedData = true;
    return openResource(pathFor(partId, -1));
  }
  
  protected String pathFor(int part, int index) {
    return buildPath(part, index, null);
  }
  
  /**
   * Builds "/RP<part>.rp", or "/RP<part>part<index>.rp" when index is not -1; a null type means
   * "rp".
   */
  protected String buildPath(int part, int index, String type) {
    pathBuffer.setLength(0);
    pathBuffer.append('/').append("RP");
    BaseCanvas.appendNumber(pathBuffer, part);
    if (index != -1) {
      pathBuffer.append("part");
      BaseCanvas.appendNumber(pathBuffer, index);
    } 
    pathBuffer.append('.');
    if (type == null)
      type = "rp"; 
    pathBuffer.append(type);
    return pathBuffer.toString();
  }
}
