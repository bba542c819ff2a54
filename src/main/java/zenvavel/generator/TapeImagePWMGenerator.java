/*
 * Interprets an int array as a small program, with pc as the index of the next word, and emits the
 * chunks of a tape image. Each chunk starts with an 8-value header of four letters followed by two
 * 16-bit values written low byte first. Every value goes through DataOutputStream.writeInt and is
 * read back with readInt, so getData returns one int per value written. lastSetup stores the
 * latest 10-word pulse setup instruction for later pulse instructions. Pending silence builds up
 * in silenceMiliseconds and is attached to the next chunk header that takes it.
 */
package zenvavel.generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import zenvavel.Zenvavel;

public class TapeImagePWMGenerator {
  
  /**
   * These header arrays are per-instance and their last four values are overwritten in place for
   * each chunk, so the values seen here are only initial contents.
   */
  private final int[] dataChunkHeader={100,97,116,97,0,0,0,0}; // data....
  private final int[] baudChunkHeader={98,97,117,100,0,0,0,0}; // baud....
  private final int[] fskChunkHeader={102,115,107,32,0,0,0,0}; // fsk ....
  private final int[] fujiChunkHeader={70,85,74,73,0,0,0,0}; // FUJI ....
  
  /**
   * The ten words of the most recent opcode 11 instruction, opcode included. Indices 1 to 5 supply
   * pulse widths to opcodes 4, 1, 0, 9, 13 and 24, and all are zero before the first opcode 11.
   */
  private final int lastSetup[];
  
  /**
   * Also read by getPercent to estimate progress.
   */
  private int pc;
  private final int genLength;
  private final int[] instr;
  private final int sampleRate;
  private final boolean appendMode;  
  
  public TapeImagePWMGenerator(int[] instr, int sampleRate, boolean appendMode) {
    lastSetup = new int[10];
    pc=0;
    this.genLength = instr.length;
    this.instr=instr;
    this.sampleRate=sampleRate;
    this.appendMode = appendMode;
  }
  
  public int[] getData() {
  
    pc=0;
    int op = 0;
    int[] retVal = null;
    int silenceMiliseconds = 0;
    boolean hasPWMs = false;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;

    try {

      // Writes an empty FUJI chunk first, unless appending or unless the program starts with
      // opcode 21, which writes its own. An empty instr makes instr[0] throw, so getData returns
      // null.
      if (instr[pc]!=21 && !this.appendMode) writeInitialFUJI(dos, "");
      
      boolean quit = false;
      while (pc < instr.length) {

        op = instr[pc];
        switch (op) {

          // Opcodes 0, 1, 9 and 13 each emit a two-level pwml chunk, each level half the chosen
          // setup width; a width of 40 gives two levels of 20. The pending silence goes into the
          // header and is then cleared.
          case 0: {
            addPWMlHeader(dos, 2, silenceMiliseconds, false);
            addPWMlElement(dos, lastSetup[3] >> 1);
            addPWMlElement(dos, lastSetup[3] >> 1);
            pc++;
            silenceMiliseconds = 0;
          }
          break;

          case 1: {
            addPWMlHeader(dos, 2, silenceMiliseconds, false);
            addPWMlElement(dos, lastSetup[2] >> 1);
            addPWMlElement(dos, lastSetup[2] >> 1);
            pc++;
            silenceMiliseconds = 0;
          }
          break;

          // Reads a byte count and that many data words. Pending silence is flushed first as a
          // separate silence-only pwml chunk, then a pwmd chunk is written using lastSetup[3] as
          // the short width and lastSetup[2] as the long width.
          case 3: {
            pc++;
            int dataCount = instr[pc];
            pc++;
            int[] dt = new int[dataCount];
            for (int i = 0; i < dataCount; i++) dt[i] = instr[pc + i];
            if (silenceMiliseconds != 0) {
              addPWMlHeader(dos, 0, silenceMiliseconds, true);
              silenceMiliseconds = 0;
            }
            addPWMd(dos, lastSetup[3], lastSetup[2], dt);
            pc += dataCount;
          }
          break;

          case 4:
            pc++;
            // Emits a one-triplet pwmc chunk for the given pulse count, with width lastSetup[1]
            // and the pending silence.
            addPWMcHeader(dos, silenceMiliseconds, 1);
            addPWMcElement(dos, instr[pc], lastSetup[1]);
            pc++;
            silenceMiliseconds = 0;
            break;

          case 7: {
            // Ends the program before the end of instr.
            quit = true;
          }
          break;

          case 9: {
            addPWMlHeader(dos, 2, silenceMiliseconds, false);
            addPWMlElement(dos, lastSetup[4] >> 1);
            addPWMlElement(dos, lastSetup[4] >> 1);
            pc++;
            silenceMiliseconds = 0;
          }
          break;

          case 10: {
            pc++;
            // Replaces, not adds to, the pending silence: an operand of 3 or -3 gives 300 ms.
            silenceMiliseconds = (Math.abs(instr[pc]) * 100);
            pc++;
          }
          break;

          case 11: {
            // Silence is flushed only after a pwms chunk exists, so silence before the first setup
            // carries over to a later chunk. Words 6 and 7 of the setup become the polarity and
            // byte order.
            if (silenceMiliseconds != 0 && hasPWMs) {
              addPWMlHeader(dos, 0, silenceMiliseconds, true);
              silenceMiliseconds = 0;
            }
            addPWMs(dos, instr[pc + 6], instr[pc + 7], sampleRate);
            hasPWMs = true;
            // remember the pulse setup for later operations
            for (int i = 0; i < 10; i++) {
              lastSetup[i] = instr[pc + i];
            }
            pc += 10;
          }
          break;

          case 12: {
            // Adds 50 ms to whatever silence is already pending.
            silenceMiliseconds += 50;
            pc++;
          }
          break;

          case 13: {
            addPWMlHeader(dos, 2, silenceMiliseconds, false);
            addPWMlElement(dos, lastSetup[5] >> 1);
            addPWMlElement(dos, lastSetup[5] >> 1);
            pc++;
            silenceMiliseconds = 0;
          }
          break;

          case 14: {
            int polarity;
            int byteOrder;
            // Reads polarity and byte order, skips one word, then reads a sample rate, so the
            // instruction is six words long. Only an operand of 1 counts as set.
            pc++;
            polarity = instr[pc];
            pc++;
            byteOrder = instr[pc];
            pc++;
            pc++;
            int tapeSampleRate = instr[pc];
            pc++;
            this.addPWMs(dos, (polarity==1?1:0), (byteOrder==1?1:0), tapeSampleRate);
            hasPWMs = true;
          }
          break;

          case 15: {
            // Reads a silence and a triplet count, then one pair per triplet with the width first
            // and the pulse count second. The pending silence is neither used nor cleared.
            pc++;
            int silence = instr[pc];
            pc++;
            int triplets = instr[pc];

            addPWMcHeader(dos, silence, triplets);

            pc++;
            for (int i = 0; i < triplets; i++) {
              addPWMcElement(dos, instr[pc + 1], instr[pc]);
              pc += 2;
            }
          }
          break;

          case 16: {
            // A pwmd chunk whose short and long widths come from the instruction itself rather
            // than from lastSetup.
            pc++;
            int len = instr[pc];
            pc++;
            int shortPulse = instr[pc];
            pc++;
            int longPulse = instr[pc];
            pc++;
            int[] dat = new int[len];
            for (int i = 0; i < len; i++) {
              dat[i] = instr[pc];
              pc++;
            }
            addPWMd(dos, shortPulse, longPulse, dat);
          }
          break;

          case 17: {
            // A pwml chunk with an explicit silence and n level widths copied from the program.
            pc++;
            int silence = instr[pc];
            pc++;
            int n = instr[pc];
            pc++;
            addPWMlHeader(dos,n,silence,false);
            for (int i = 0; i < n; i++) {
              addPWMlElement(dos,instr[pc]);
              pc++;
            }
          }
          break;

          case 18: {
            pc++;
            int br = instr[pc];
            // The baud rate goes into bytes 6 and 7, low byte first: 600 gives 88 and 2.
            baudChunkHeader[6] = br % 256;
            baudChunkHeader[7] = br / 256;
            for (int i = 0; i < baudChunkHeader.length; i++) {
              dos.writeInt(baudChunkHeader[i]);
            }
            pc++;
          }
          break;

          case 19: {
            pc++;
            int milis = instr[pc];
            pc++;
            int len = instr[pc];

            // Header bytes 4 and 5 hold the data length and bytes 6 and 7 hold the milliseconds,
            // followed by len data words copied unchanged.
            dataChunkHeader[4] = len % 256;
            dataChunkHeader[5] = len / 256;

            dataChunkHeader[6] = milis % 256;
            dataChunkHeader[7] = milis / 256;

            for (int i = 0; i < dataChunkHeader.length; i++) {
              dos.writeInt(dataChunkHeader[i]);
            }
            pc++;
            for (int i = 0; i < len; i++) {
              dos.writeInt(instr[pc]);
              pc++;
            }

          }
          break;

          case 20: {

            pc++;
            int milis = instr[pc];
            pc++;
            int len = instr[pc];
            // Doubled because each input word is emitted as two bytes, low then high: 300 becomes
            // 44 and 1.
            len = len*2;

            pc++;

            fskChunkHeader[4] = len % 256;
            fskChunkHeader[5] = len / 256;

            fskChunkHeader[6] = milis % 256;
            fskChunkHeader[7] = milis / 256;

            for (int i = 0; i < fskChunkHeader.length; i++) {
              dos.writeInt(fskChunkHeader[i]);
            }


            for (int i = 0; i < len/2; i++) {
              dos.writeInt(instr[pc] % 256);
              dos.writeInt(instr[pc] / 256);
              pc++;
            }
          }
          break;

          case 21: {
            pc++;
            int len = instr[pc];
            pc++;
            // Appending never writes a FUJI chunk, so its payload is skipped by moving pc past it.
            if (this.appendMode) {
              pc = pc + len;
            } else {
              fujiChunkHeader[4] = len % 256;
              fujiChunkHeader[5] = len / 256;
              for (int i = 0; i < fujiChunkHeader.length; i++) {
                dos.writeInt(fujiChunkHeader[i]);
              }
              for (int i = 0; i < len; i++) {
                dos.writeInt(instr[pc]);
                pc++;
              }
            }
          }
          break;

          case 22: {
            // Opcode 22 and any unknown opcode consume a single word and emit nothing.
            pc++;
            break;
          }

          case 24:
            pc++;
            // Same as opcode 4, but with width lastSetup[5].
            addPWMcHeader(dos, silenceMiliseconds, 1);
            addPWMcElement(dos, instr[pc], lastSetup[5]);
            pc++;
            silenceMiliseconds = 0;
            break;

          default: {
            pc++;
            break;

          }

        } // switch

        if (quit)
          break;
      }

      byte[] b = baos.toByteArray();
      // Each writeInt produced four bytes, so dividing by 4 gives the number of values written.
      int l = b.length / 4;

      bais = new ByteArrayInputStream(baos.toByteArray());
      dis = new DataInputStream(bais);

      retVal = new int[l];
      for (int i = 0; i < l; i++) {
        retVal[i] = dis.readInt();
      }
      dos.close();
      dis.close();


    } catch (Exception e) {
      // Any failure, such as reading past the end of instr, is only logged, and retVal stays null.
      Zenvavel.getLog().log(Level.SEVERE, e.getMessage(),e);
    }

    return retVal;
    
  }

  
  /**
   * Writes a pwms chunk with fixed format values. aux1 is 2 for polarity 1 and 1 otherwise, plus 4
   * when byte order is 1, so polarity 1 with byte order 1 gives 6. A rate of 44100 is written as
   * 68, 172.
   */
  private void addPWMs(DataOutputStream dos, int polarity, int byteOrder, int sampleRate) throws Exception {
    dos.writeInt(0x70); // p
    dos.writeInt(0x77); // w
    dos.writeInt(0x6d); // m
    dos.writeInt(0x73); // s
    dos.writeInt(0x2); // format0 (2)
    dos.writeInt(0x0); // format1 (0)
    int aux1 = 0;
    // bits 0-1: polarity
    aux1 += (polarity==1?2:1);
    // bit 2: byte order
    aux1 += (byteOrder==1?(1<<2):0);
    int aux2 = 0;
    dos.writeInt(aux1);
    dos.writeInt(aux2);
    dos.writeInt(sampleRate%256);
    dos.writeInt(sampleRate/256);
  }

  
  private void addPWMcHeader(DataOutputStream dos, int silenceLength, int numTriplets) throws Exception {
    dos.writeInt(0x70); // p
    dos.writeInt(0x77); // w
    dos.writeInt(0x6d); // m
    dos.writeInt(0x63); // c
    // The length counts bytes, three per triplet. The silence is clamped so it fits in 16 bits.
    dos.writeInt((numTriplets*3)%256);
    dos.writeInt((numTriplets*3)/256);
    if (silenceLength>65535) silenceLength=65535;
    dos.writeInt(silenceLength%256);
    dos.writeInt(silenceLength/256);
  }
  
  private void addPWMcElement(DataOutputStream dos, int pulseCount, int length) throws Exception {
    // One triplet: a width byte followed by a 16-bit pulse count, low byte first.
    dos.writeInt(length); 
    dos.writeInt(pulseCount%256);
    dos.writeInt(pulseCount/256);
  }

  private void addPWMd(DataOutputStream dos,  int shortPulseLength, int longPulseLength, int[] data) throws Exception { 
    dos.writeInt(0x70); // p
    dos.writeInt(0x77); // w
    dos.writeInt(0x6d); // m
    dos.writeInt(0x64); // d
    // The length counts data bytes, and the two width bytes follow it before the data.
    int l = data.length;
    dos.writeInt(l%256);
    dos.writeInt(l/256);
    dos.writeInt(shortPulseLength);
    dos.writeInt(longPulseLength);
    for (int i=0;i<l;i++) dos.writeInt(data[i]);
  }
  
  private void addPWMlHeader(DataOutputStream dos, int numLevels, int silenceLength, boolean silenceOnly) throws Exception {
    dos.writeInt(0x70); // p
    dos.writeInt(0x77); // w
    dos.writeInt(0x6d); // m
    dos.writeInt(0x6c); // l
    // A silence-only chunk declares zero length and carries nothing but its silence. Otherwise
    // each level takes two bytes.
    if (silenceOnly) {
      dos.writeInt(0);  
      dos.writeInt(0);    
    } else {
      dos.writeInt((numLevels*2)%256);
      dos.writeInt((numLevels*2)/256);
    }
    if (silenceLength>65535) silenceLength=65535;
    dos.writeInt(silenceLength%256);
    dos.writeInt(silenceLength/256);
  }
  
  private void addPWMlElement(DataOutputStream dos, int pulseLength) throws Exception {
    dos.writeInt(pulseLength%256);
    dos.writeInt(pulseLength/256);
  }


  private void writeInitialFUJI(DataOutputStream dos, String fujiText) throws IOException {
    // Writes the header with the text length, then one value per character; an empty text writes
    // only the header with length 0.
    int len = fujiText.length();
    fujiChunkHeader[4] = len % 256;
    fujiChunkHeader[5] = len / 256;
    for (int i = 0; i < fujiChunkHeader.length; i++) {
      dos.writeInt(fujiChunkHeader[i]);
    }
    for (int i=0;i<len;i++) {
      dos.writeInt(fujiText.charAt(i));
    }
  }
  
  int getPercent() {
    // Gives pc as a share of the program length, capped at 100: pc 250 of 1000 gives 25.
    double d = pc;
    d = d/genLength;
    d = d*100.0;
    if (d>100.0) d=100.0;
    return (int)Math.round(d);
  }
  
  
}
