/**
 * Plain holder of seven byte fields and a byte array whose length the sized constructor sets;
 * speed starts at 4.
 */
public final class DataBuffer {
   byte kind;
   byte level;
   byte stage;
   byte flags;
   byte speed = 4;
   byte[] buffer;
   byte offset = 0;
   byte count = 0;

   public DataBuffer() {
   }

   public DataBuffer(int size) {
      this.buffer = new byte[size];
   }
}
