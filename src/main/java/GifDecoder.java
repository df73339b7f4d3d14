/*
 * Decodes a GIF stream into a list of full-size, composited frame images, each with its delay.
 * read resets state and parses the header and the global colour table. readFrames then walks the
 * block sequence: a control extension sets disposal, transparency and delay for the next image,
 * and each image descriptor triggers LZW decoding into the shared pixels buffer, then compositing
 * onto a canvas seeded from earlier frames. The prev* fields carry the last frame's rectangle,
 * disposal and background from one frame to the next. An error sets status, and the block loop
 * stops at its next check.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GifDecoder {
   private DataInputStream input;
   /**
    * Result code returned by read: 0 on success, 1 for malformed or truncated data, 2 when no
    * stream is given.
    */
   private int status;
   private int width;
   private int height;
   private boolean hasGlobalTable;
   private int globalTableSize;
   private int[] globalColors;
   private int[] localColors;
   /**
    * Points at the local or the global table itself, not a copy, so blanking its transparent entry
    * edits that table in place until it is restored after rendering.
    */
   private int[] activeColors;
   private int bgIndex;
   /**
    * Colour used to clear the previous frame's rectangle under disposal 2; it comes from the
    * global table and is zeroed when the background index is the transparent one.
    */
   private int bgColor;
   private int prevBgColor;
   private boolean hasLocalTable;
   private boolean interlaced;
   private int localTableSize;
   private int frameX;
   private int frameY;
   private int frameWidth;
   private int frameHeight;
   /**
    * Rectangle of the previously rendered frame, needed to clear it when that frame asked for
    * disposal 2.
    */
   private int prevX;
   private int prevY;
   private int prevWidth;
   private int prevHeight;
   private Image frameImage;
   /**
    * Last composited frame; it seeds the next frame's canvas unless the disposal rules choose
    * another base or none.
    */
   private Image prevImage;

   // Current data sub-block and its size.
   private byte[] blockBuf = new byte[256];
   private int blockSize = 0;

   // Frame metadata.
   private int disposal = 0;
   /**
    * Disposal of the frame just rendered; 0 means no control extension applied, so the next canvas
    * starts blank.
    */
   private int prevDisposal = 0;
   private boolean hasTransparent = false;
   private int delay = 0;
   private int transparentIndex;

   // LZW prefix, suffix and stack tables, and the decoded pixel indices.
   private short[] lzwPrefix;
   private byte[] lzwSuffix;
   private byte[] lzwStack;
   private byte[] pixels;

   /**
    * Holds one AdImage per decoded frame, built from the composited image and the frame's delay in
    * milliseconds.
    */
   private Vector frames;
   private int frameCount;

   public final int getFrameCount() {
      return this.frameCount;
   }

   /**
    * Returns null for an out-of-range index instead of throwing.
    */
   public final Image getFrame(int index) {
      Image image = null;
      if(index >= 0 && index < this.frameCount) {
         image = ((AdImage)this.frames.elementAt(index)).image;
      }
      return image;
   }

   public final int read(DataInputStream in) {
      // Per-stream state is reset here, while the LZW tables and the pixel buffer are kept and
      // reused between calls.
      this.status = 0;
      this.frameCount = 0;
      this.frames = new Vector();
      this.globalColors = null;
      this.localColors = null;

      if(in != null) {
         this.input = in;
         this.readHeader();
         if(!this.hasError()) {
            this.readFrames();
            if(this.frameCount < 0) {
               this.status = 1;
            }
         }
      } else {
         this.status = 2;
      }
      try {
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return this.status;
   }

   private boolean hasError() {
      boolean error = false;
      if(this.status != 0) {
         error = true;
      }
      return error;
   }

   /**
    * Reads count RGB triples and packs each into opaque ARGB, e.g. bytes 0x12, 0x34, 0x56 become
    * 0xFF123456. The result always has 256 entries, so any byte-sized index stays in bounds;
    * entries past count stay 0, which the renderer treats as nothing to draw.
    */
   private int[] readColorTable(int count) {
      int byteCount = count * 3;
      byte[] rgb = new byte[byteCount];

      try {
         this.input.readFully(rgb);
      } catch (Exception e) {
         e.printStackTrace();
      }
      int[] colors = new int[256];
      int src = 0;
      int n = 0;
      while(n < count) {
         int r = rgb[src++] & 255;
         int g = rgb[src++] & 255;
         int b = rgb[src++] & 255;
         colors[n++] = -16777216 | r << 16 | g << 8 | b;
      }

      return colors;
   }

   /**
    * Only an exception marks an error; at end of stream the -1 from read is handed back unchanged.
    */
   private int readByte() {
      int value = 0;

      try {
         value = this.input.read();
      } catch (Exception e) {
         this.status = 1;
      }

      return value;
   }

   /**
    * Reads one GIF data sub-block: a length byte, then that many bytes into blockBuf, looping
    * because read may return fewer bytes than asked. Returns the count read; the zero-length
    * terminator block returns 0, and a short read sets status 1.
    */
   private int readBlock() {
      this.blockSize = this.readByte();
      int total = 0;
      if(this.blockSize > 0) {
         try {
            int count;

            while(total < this.blockSize && (count = this.input.read(this.blockBuf, total, this.blockSize - total)) != -1) {
               total += count;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         if(total < this.blockSize) {
            this.status = 1;
         }
      }
      return total;
   }

   private void readFrames() {
      boolean done = false;

      // Each pass reads one block introducer; the loop ends at the trailer or as soon as status
      // records an error.
      while(!done && !this.hasError()) {
         int blockType = this.readByte();

         switch(blockType) {
         // Stray zero bytes between blocks are skipped.
         case 0:
            continue;
         case 33: {
            int label = this.readByte();
            switch(label) {
            // graphic control extension
            case 249: {
               // Skips the block size byte.
               this.readByte();
               int packed = this.readByte();
               // Disposal sits in bits 2-4 of the packed byte, e.g. packed 0x09 gives disposal 2
               // plus the transparency flag. Zero is mapped to 1, so the next frame keeps this one
               // as its base.
               this.disposal = (packed & 28) >> 2;
               if(this.disposal == 0) {
                  this.disposal = 1;
               }

               this.hasTransparent = (packed & 1) != 0;
               // The stored delay is in hundredths of a second and becomes milliseconds, e.g. 5
               // becomes 50.
               this.delay = this.readShort() * 10;
               this.transparentIndex = this.readByte();
               // Consumes the block terminator.
               this.readByte();
               continue;
            }
            // application extension
            case 255: {
               // The first sub-block holds the 11-byte application identifier.
               this.readBlock();
               String appId = "";

               for(int n = 0; n < 11; ++n) {
                  appId = appId + (char)this.blockBuf[n];
               }

               // Both branches skip the remaining sub-blocks up to the zero-length terminator.
               if(appId.equals("NETSCAPE2.0")) {
                  this.skipLoopData();
                  continue;
               }
               this.skipExtension();
               continue;
            }
            default:
               this.skipExtension();
               continue;
            }
         }
         // frame descriptor
         case 44: {
            // Frame position and size in canvas pixels, read little-endian.
            this.frameX = this.readShort();
            this.frameY = this.readShort();
            this.frameWidth = this.readShort();
            this.frameHeight = this.readShort();
            // The frame must lie inside the logical screen; disposal-2 clearing below relies on
            // this, since it writes the previous rectangle without clamping.
            if(this.frameX < 0 || this.frameY < 0 || this.frameWidth < 0 || this.frameHeight < 0
                  || this.frameX + this.frameWidth > this.width || this.frameY + this.frameHeight > this.height) {
               this.status = 1;
            }
            int packed = this.readByte();
            this.hasLocalTable = (packed & 128) != 0;
            this.interlaced = (packed & 64) != 0;
            // Table size is 2 to the power (low three bits + 1), e.g. 3 gives 16 entries.
            this.localTableSize = 2 << (packed & 7);
            if(this.hasLocalTable) {
               this.localColors = this.readColorTable(this.localTableSize);
               this.activeColors = this.localColors;
            } else {
               this.activeColors = this.globalColors;
               // With no local table, a background index equal to the transparent index makes
               // disposal-2 clears transparent.
               if(this.bgIndex == this.transparentIndex) {
                  this.bgColor = 0;
               }
            }

            // The transparent entry is blanked while drawing and restored afterwards.
            int savedColor = 0;
            // A missing table leaves no colours to map indices to. A transparent entry is set to
            // 0, so the renderer leaves those canvas pixels untouched.
            if(this.activeColors == null) {
               this.status = 1;
            } else if(this.hasTransparent) {
               if(this.transparentIndex < 0 || this.transparentIndex >= this.activeColors.length) {
                  this.status = 1;
               } else {
                  savedColor = this.activeColors[this.transparentIndex];
                  this.activeColors[this.transparentIndex] = 0;
               }
            }
            if(!this.hasError()) {
               int pixelCount = this.frameWidth * this.frameHeight;
               // Buffers are allocated only when absent or too small and are reused across frames;
               // the code tables hold the 4096 codes that 12-bit LZW allows.
               if(this.pixels == null || this.pixels.length < pixelCount) {
                  this.pixels = new byte[pixelCount];
               }
               if(this.lzwPrefix == null) {
                  this.lzwPrefix = new short[4096];
               }
               if(this.lzwSuffix == null) {
                  this.lzwSuffix = new byte[4096];
               }
               if(this.lzwStack == null) {
                  this.lzwStack = new byte[4097];
               }

               // Minimum code size; above 11 the first codes would already exceed 12 bits.
               int dataSize = this.readByte();
               if(dataSize < 0 || dataSize > 11) {
                  this.status = 1;
                  continue;
               }
               // For dataSize 8: clear is 256, end 257, first free slot 258, and codes start 9
               // bits wide with mask 511.
               int clearCode = 1 << dataSize;
               int endCode = clearCode + 1;
               int available = clearCode + 2;
               int oldCode = -1;
               int codeSize = dataSize + 1;
               int codeMask = (1 << codeSize) - 1;

               // Root codes decode to themselves; their prefix goes unused because chain walking
               // stops at clearCode.
               for(int index = 0; index < clearCode; ++index) {
                  this.lzwPrefix[index] = 0;
                  this.lzwSuffix[index] = (byte)index;
               }

               int blockPos = 0;
               int pixelPos = 0;
               int stackTop = 0;
               int first = 0;
               int blockRemaining = 0;
               int bits = 0;
               int datum = 0;
               int decoded = 0;

               // Emits one pixel per iteration by popping the stack, and decodes the next code
               // only when the stack is empty.
               while(decoded < pixelCount) {
                  if(stackTop == 0) {
                     // Bits arrive least significant first: each new byte is placed above the bits
                     // already held in datum.
                     if(bits < codeSize) {
                        if(blockRemaining == 0) {
                           if((blockRemaining = this.readBlock()) <= 0) {
                              break;
                           }
                           blockPos = 0;
                        }
                        datum += (this.blockBuf[blockPos] & 255) << bits;
                        bits += 8;
                        ++blockPos;
                        --blockRemaining;
                        continue;
                     }

                     // Takes the low codeSize bits as the next code.
                     int code = datum & codeMask;
                     datum >>= codeSize;
                     bits -= codeSize;
                     // The end code, or a code beyond the next free slot, ends this frame's data.
                     if(code > available || code == endCode) {
                        break;
                     }

                     // A clear code resets the width and the dictionary; the next code is then a
                     // root.
                     if(code == clearCode) {
                        codeSize = dataSize + 1;
                        codeMask = (1 << codeSize) - 1;
                        available = clearCode + 2;
                        oldCode = -1;
                        continue;
                     }
                     // The first code after a clear is a root output directly, and it becomes the
                     // prefix for the next entry.
                     if(oldCode == -1) {
                        this.lzwStack[stackTop++] = this.lzwSuffix[code];
                        oldCode = code;
                        first = code;
                        continue;
                     }
                     int inCode = code;
                     // A code equal to the next free slot is not yet defined: it decodes as the
                     // previous string plus that string's first character, so that character is
                     // pushed and oldCode's chain is walked.
                     if(code == available) {
                        this.lzwStack[stackTop++] = (byte)first;
                        code = oldCode;
                     }
                     // Walks back to a root, pushing characters in reverse so that popping yields
                     // them in order.
                     while(code > clearCode) {
                        this.lzwStack[stackTop++] = this.lzwSuffix[code];
                        code = this.lzwPrefix[code];
                     }
                     first = this.lzwSuffix[code] & 255;
                     // A full table stops decoding here.
                     if(available >= 4096) {
                        break;
                     }
                     this.lzwStack[stackTop++] = (byte)first;
                     // The new entry is the previous string extended by the first character of the
                     // current one.
                     this.lzwPrefix[available] = (short)oldCode;
                     this.lzwSuffix[available] = (byte)first;
                     ++available;
                     // Width grows when the next free slot reaches a power of two, e.g. available
                     // 512 with mask 511 gives 10-bit codes and mask 1023; it stays at 12 bits
                     // once 4096 is reached.
                     if((available & codeMask) == 0 && available < 4096) {
                        ++codeSize;
                        codeMask += available;
                     }
                     oldCode = inCode;
                  }
                  --stackTop;
                  this.pixels[pixelPos++] = this.lzwStack[stackTop];
                  ++decoded;
               }
               // Pixels left undecoded by short data are set to index 0.
               for(int index = pixelPos; index < pixelCount; ++index) {
                  this.pixels[index] = 0;
               }

               // Consumes the remaining image sub-blocks and the zero-length terminator.
               this.skipExtension();
               if(!this.hasError()) {
                  ++this.frameCount;
                  this.frameImage = Image.createImage(this.width, this.height);
                  // The canvas starts as all 0, which rendering below leaves in place wherever
                  // nothing is drawn.
                  int[] argb = new int[this.width * this.height];

                  // Dispose previous frame if needed.
                  if(this.prevDisposal > 0) {
                     // Disposal 3 uses the frame before the previous one as the base. frameCount
                     // already counts this frame: for the 4th frame lastIndex is 2 and the base is
                     // frame index 1, while the 2nd frame gets no base and starts blank.
                     if(this.prevDisposal == 3) {
                        int lastIndex = this.frameCount - 2;
                        if(lastIndex > 0) {
                           this.prevImage = this.getFrame(lastIndex - 1);
                        } else {
                           this.prevImage = null;
                        }
                     }

                     if(this.prevImage != null) {
                        this.prevImage.getRGB(argb, 0, this.width, 0, 0, this.width, this.height);
                        // Disposal 2 clears the previous rectangle to the old background colour,
                        // or to 0 when the current frame uses transparency.
                        if(this.prevDisposal == 2) {
                           int fillColor = 0;
                           if(!this.hasTransparent) {
                              fillColor = this.prevBgColor;
                           }

                           // Clear previous frame region.
                           for(int row = 0; row < this.prevHeight; ++row) {
                              int start = (this.prevY + row) * this.width + this.prevX;
                              int end = start + this.prevWidth;

                              for(int pos = start; pos < end; ++pos) {
                                 argb[pos] = fillColor;
                              }
                           }
                        }
                     }
                  }

                  // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
                  // every 4th from 2, then every 2nd from 1. For height 10 the decoded rows land
                  // on 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                  int pass = 1;
                  int step = 8;
                  int line = 0;

                  // Render frame pixels onto the ARGB array.
                  for(int row = 0; row < this.frameHeight; ++row) {
                     int srcRow = row;
                     if(this.interlaced) {
                        // When a pass runs past the bottom, the next pass's start row and step are
                        // set.
                        if(line >= this.frameHeight) {
                           switch(++pass) {
                           case 2:
                              line = 4;
                              break;
                           case 3:
                              line = 2;
                              step = 4;
                              break;
                           case 4:
                              line = 1;
                              step = 2;
                              break;
                           default:
                              break;
                           }
                        }

                        srcRow = line;
                        line += step;
                     }

                     int destRow;
                     // Rows below the canvas are skipped, and each row is cut at the canvas's
                     // right edge.
                     if((destRow = srcRow + this.frameY) < this.height) {
                        int rowStart = destRow * this.width;
                        int dest = rowStart + this.frameX;
                        int destEnd = dest + this.frameWidth;
                        if(rowStart + this.width < destEnd) {
                           destEnd = rowStart + this.width;
                        }

                        // The source follows decoded order (row), while the destination uses the
                        // de-interlaced row.
                        int src = row * this.frameWidth;
                        for(; dest < destEnd; ++dest) {
                           int colorIndex = this.pixels[src++] & 255;
                           int pixelColor;
                           // Colour 0 (the blanked transparent entry or an unused table slot)
                           // leaves the canvas pixel as it was.
                           if((pixelColor = this.activeColors[colorIndex]) != 0) {
                              argb[dest] = pixelColor;
                           }
                        }
                     }
                  }

                  // Build the frame image.
                  this.frameImage = Image.createRGBImage(argb, this.width, this.height, false);
                  this.frames.addElement(new AdImage(this.frameImage, this.delay));
                  // Restores the colour blanked before decoding, so the shared table is intact for
                  // later frames.
                  if(this.hasTransparent) {
                     this.activeColors[this.transparentIndex] = savedColor;
                  }

                  // This frame becomes the base for the next, and the control-extension settings
                  // are reset so they apply to one image only.
                  this.prevDisposal = this.disposal;
                  this.prevX = this.frameX;
                  this.prevY = this.frameY;
                  this.prevWidth = this.frameWidth;
                  this.prevHeight = this.frameHeight;
                  this.prevImage = this.frameImage;
                  this.prevBgColor = this.bgColor;
                  this.disposal = 0;
                  this.hasTransparent = false;
                  this.delay = 0;
                  this.localColors = null;
               }
            }
            continue;
         }
         // trailer
         case 59:
            // The trailer ends the stream.
            done = true;
            continue;
         default:
            // Any other introducer is treated as corrupt data.
            this.status = 1;
            continue;
         }
      }
   }

   /**
    * Reads the 6-byte signature (checking only its "GIF" prefix), the screen size, the packed
    * flags and the background index, skips the aspect byte, then reads the global table if one is
    * flagged.
    */
   private void readHeader() {
      int n = 0;

      String signature;
      for(signature = ""; n < 6; ++n) {
         signature = signature + (char)this.readByte();
      }

      if(!signature.startsWith("GIF")) {
         this.status = 1;
      } else {
         this.width = this.readShort();
         this.height = this.readShort();
         int packed = this.readByte();
         this.hasGlobalTable = (packed & 128) != 0;
         this.globalTableSize = 2 << (packed & 7);
         this.bgIndex = this.readByte();
         this.readByte();
         // The area is multiplied as a long, so a product too large for an int is rejected rather
         // than wrapping.
         if(this.width <= 0 || this.height <= 0 || (long)this.width * this.height > Integer.MAX_VALUE
               || this.bgIndex < 0) {
            this.status = 1;
         }
         if(this.hasGlobalTable && !this.hasError()) {
            this.globalColors = this.readColorTable(this.globalTableSize);
            // bgIndex comes from one byte, so it stays within the 256-entry table.
            this.bgColor = this.globalColors[this.bgIndex];
         }
      }
   }

   /**
    * Consumes sub-blocks until the zero-length terminator or an error, exactly like skipExtension.
    */
   private void skipLoopData() {
      do {
         this.readBlock();
      } while(this.blockSize > 0 && !this.hasError());
   }

   /**
    * Little-endian: the low byte comes first, e.g. bytes 0x40, 0x01 give 320. Java evaluates the
    * left operand first, which fixes the byte order.
    */
   private int readShort() {
      return this.readByte() | this.readByte() << 8;
   }

   private void skipExtension() {
      do {
         this.readBlock();
      } while(this.blockSize > 0 && !this.hasError());
   }
}
