/*
 * Encodes 16-bit PCM samples as IMA ADPCM. Each sample becomes a 4-bit code, two codes are packed
 * per byte, and a 4-byte header comes first. The fields predictor, index and step carry over
 * between encode calls, so each block continues the previous one's adaptation. reset() sets the
 * starting state and must run before the first block, because a fresh instance has step 0.
 */
package com.bridalia;

public class AdpcmEncoder {

	short predictor;
	int index;
	int step;

	final static int stepTable[] = { 
	    7,     8,     9,     10,    11,    12,    13,    14, 16, 
	    17,    19,    21,    23,    25,    28,    31, 34, 
	    37,    41,    45,    50,    55,    60,    66,    73, 80, 
	    88,    97,    107,   118,   130,   143,   157,   173, 190, 
	    209,   230,   253,   279,   307,   337,   371,   408, 449, 
	    494,   544,   598,   658,   724,   796,   876,   963,1060, 
	    1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,   
	    2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
	    6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
	    15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};

	final static int stepIndexTable[] = {
	    -1, -1, -1, -1, 2, 4, 6, 8, 
	    -1, -1, -1, -1, 2, 4, 6, 8
	};

	AdpcmEncoder() { }
	
	public int encode(short[] inBuf, byte[] outBuf, int size) {
		
		// The header holds the state before this block's first sample: predictor big-endian in
		// bytes 0-1, step index in byte 2 and a zero in byte 3.
		outBuf[0] = (byte) ((predictor >> 8) & 0xFF);
		outBuf[1] = (byte) (predictor & 0xFF);
		outBuf[2] = (byte) index;
		outBuf[3] = (byte) 0;
 	
		int p = 4;
		
		// Samples are taken in pairs, so the result is 4 + size / 2 bytes; for example, 256
		// samples give 132 bytes.
		for(int i = 0; i < size; i += 2) {
			
			// The first sample of each pair goes in the high nibble and the second in the low
			// nibble.
			outBuf[p] = (byte) (encodeSample(inBuf[i]) << 4);
			outBuf[p] |= encodeSample(inBuf[i + 1]);
			++p;
		}
		
		return p;
	}
	
	public void reset() {
		predictor = 0;
		index = 0;
		step = 7;
	}
	   
	byte encodeSample(short s) {
		byte code;
		int predifference; // predicted difference to next sample 
		int stepDiff; // stepsize x ( code + 1/2)
		int diffq; // quantized predicted difference 
				    				
		predifference = s - predictor;
		
		if (predifference >= 0) {
			code = 0;
		} else {
			code = 8;
			predifference = -predifference; // absolute value of predifference
		}

		// quantize the predicted difference
		int tmpStep = step;
		int diff = predifference;
		int mask = 4;
		// Example with step 7, predictor 0 and sample 20: 20 >= 7 sets bit 4 and leaves 13, 13 >=
		// 3 sets bit 2 and leaves 10, 10 >= 1 sets bit 1, so the code is 7.
		for(int i = 0; i < 3; ++i) {  
			if(diff >= tmpStep) {
				code |= mask;
				diff -= tmpStep;
			}
			tmpStep >>= 1;
			mask >>= 1;
		}

		stepDiff = 0;
		if ((code & 4)!=0) {
			stepDiff += step;
		}
		if ((code & 2)!=0) {
			stepDiff += step >> 1;
		}
		if ((code & 1)!=0) {
			stepDiff += step >> 2;
		}
		stepDiff += step >> 3;

		// The predictor follows this dequantized value, not the input sample, so it tracks what a
		// decoder rebuilds; in the example above, stepDiff is 7+3+1+0 = 11.
		diffq = stepDiff; // dequantized predicted difference 
		if ((code & 8)!=0) {
			diffq = -diffq;
		}
		int newPredictor = predictor + diffq;

		// check for overflow
		if (newPredictor > 32767) {
			predictor = 32767;
		} else if (newPredictor < -32768) {
			predictor = -32768;
		} else {
			predictor = (short) newPredictor;
		}

		// find new stepsize index
		index += AdpcmEncoder.stepIndexTable[code];
		// Magnitudes 0-3 move the index down by 1 and magnitudes 4-7 move it up by 2 to 8; the
		// result is clamped to the table's range 0..88. In the example, 0 + 8 gives index 8 and
		// step 16.
		if (index < 0) {
			index = 0;
		} else if (index > 88) {
			index = 88;
		}
		step = AdpcmEncoder.stepTable[index];
		return code;
	}
		
	public void flush() { }

} // class
