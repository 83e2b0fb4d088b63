package Valvanor;

import java.security.SecureRandom;
import java.util.Random;

/**
  * UUID generator.
  */

class UUID {

    /**
     * Shared static buffer holding the last UUID in its 16-byte layout.
     */
    private static byte[] mUUID = new byte[16];
    private static byte[] mEthernetAddress = new byte[6];
    private static byte[] mClockSequence = new byte[2];
    private static long mLastTime = System.currentTimeMillis();
    private static int mClockCounter = 0;
    private static Random mRnd = null;
            
    // for hexString conversion
    private static final String kHexChars = "0123456789abcdefABCDEF";

    // indices where the components should be stored in the UUID before 
    // conversion to a Hex String
    private static final byte INDEX_CLOCK_HI = 6;
    private static final byte INDEX_CLOCK_MID = 4;
    private static final byte INDEX_CLOCK_LO = 0;
    private static final byte INDEX_CLOCK_SEQUENCE = 8;


    private UUID() {
    }

    private static final Object mLock = new Object();

    public static String createUUID() {            
        long now;
        synchronized(mLock) {
            // get the system initialized
            if (mRnd == null) {
                // create a new random instance
                mRnd = new SecureRandom();
                // use a random node address
                mRnd.nextBytes(mEthernetAddress);
                // slightly change it
                mEthernetAddress[0] |= 0x01;
            }

            // copy current ethernet address in UUID
            for(int i=0; i<6; i++)
                mUUID[10+i] = mEthernetAddress[i];

            // initialize clock counter and sequence if not yet set
            if (mClockCounter == 0) {
                // The counter starts at a random value in 0..255 and is added to the time value.
                // It stays below the 10000 sub-millisecond units, so it never spills into the
                // millisecond part.
                mClockCounter = mRnd.nextInt() & 0xff;
                mRnd.nextBytes(mClockSequence);
            }
    
            now = System.currentTimeMillis();
            // additionally to the clock change, change if clockcounter reaches 255
            // this will happen when clock is too fast 
            // (e.g. busy system)
            if (mClockCounter >= 255) {
                // wait until clock changes
                while(now == mLastTime) {
                    try {
                        Thread.sleep(1);
                        now = System.currentTimeMillis();
                    } catch (Exception e) {
                        // ignored
                    }
                }
                // initialize random parameters again:
                mClockCounter = mRnd.nextInt() & 0xff;
                mRnd.nextBytes(mClockSequence);
            } else {
                // normal case, increase ClockCounter
                mClockCounter++;
            }	
            mLastTime = now;
    
            // copy generated ClockSequence
            mUUID[ INDEX_CLOCK_SEQUENCE + 0] = mClockSequence[0];
            mUUID[ INDEX_CLOCK_SEQUENCE + 1] = mClockSequence[1];

            // Generate the time value
            now *= 10000;
            // Adjust for offsets
            now += 122192928000000000L;
            // Add in the clockcounter
            now += mClockCounter;

            // The 60-bit time value is split across bytes 0-7 in the order low, mid, high given by
            // the index constants.
            int clockHi = (int)(now >>> 32);
            int clockLo = (int)now;

            mUUID[ INDEX_CLOCK_HI + 0] = (byte)(clockHi >>> 24);
            mUUID[ INDEX_CLOCK_HI + 1] = (byte)(clockHi >>> 16);
            mUUID[ INDEX_CLOCK_MID + 0] = (byte)(clockHi >>> 8);
            mUUID[ INDEX_CLOCK_MID + 1] = (byte)(clockHi);

            mUUID[ INDEX_CLOCK_LO + 0] = (byte)(clockLo >>> 24);
            mUUID[ INDEX_CLOCK_LO + 1] = (byte)(clockLo >>> 16);
            mUUID[ INDEX_CLOCK_LO + 2] = (byte)(clockLo >>> 8);
            mUUID[ INDEX_CLOCK_LO + 3] = (byte)(clockLo);

            // convert to hex string
            StringBuffer b = new StringBuffer(36);
            // Each byte becomes two hex digits, giving 32 characters with no dashes. Only the first 16
            // entries of kHexChars are reached.
            for(int i=0; i<16; i++) {
                int hex = mUUID[i] & 0xff;
                b.append(kHexChars.charAt(hex >> 4));
                b.append(kHexChars.charAt(hex & 0x0f));
            }
            return b.toString();
        }
    }
}
