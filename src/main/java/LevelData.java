/*
 * Parses a level blob from a byte array into groups of four-value units, variable-length frame
 * records and sequences of shorts, read strictly in that order. Any read error is printed and
 * swallowed. The fields parsed so far are kept and the rest stay at their defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class LevelData {
	public int groupCount;
	public int[] groupSizes;
	public int[][][] groups;
	public int frameCount;
	public int[][] frames;
	public int sequenceCount;
	public int[][] sequences;
	public int unitSize;
	public int unitCount;

	/**
	 * Leaves every field zero or null.
	 */
	public LevelData() {
	}

	public LevelData(byte[] data) {
		System.out.println("----------------------------------->");
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(stream);
			this.groupCount = in.readByte();
			this.groupSizes = new int[this.groupCount];
			this.groups = new int[this.groupCount][][];
			for (int group = 0; group < this.groupCount; ++group) {
				this.groupSizes[group] = in.readShort();
				int[][] groupData = new int[this.groupSizes[group]][4];
				for (int unit = 0; unit < this.groupSizes[group]; ++unit) {
					groupData[unit][0] = in.readShort();
					groupData[unit][1] = in.readShort();
					groupData[unit][2] = in.readByte();
					groupData[unit][3] = in.readByte();
				}
				this.groups[group] = groupData;
			}
			this.frameCount = in.readShort();
			this.frames = new int[this.frameCount][];
			for (int frame = 0; frame < this.frameCount; ++frame) {
				byte count = in.readByte();
				// A frame array holds the count, five values per unit, a flag, four optional
				// values and four trailing values. Count 2 gives 1 + 10 + 8 + 1 = 20 slots; with
				// the flag 0 the trailing values fill slots 12..15, and slots 16..19 stay 0.
				this.frames[frame] = new int[1 + count * 5 + 8 + 1];
				this.frames[frame][0] = count;
				for (int unit = 0; unit < count; ++unit) {
					// Unit fields are byte, short, byte, byte, byte at offsets 1..5 plus 5 * unit.
					this.frames[frame][1 + unit * 5] = in.readByte();
					this.frames[frame][2 + unit * 5] = in.readShort();
					this.frames[frame][3 + unit * 5] = in.readByte();
					this.frames[frame][4 + unit * 5] = in.readByte();
					this.frames[frame][5 + unit * 5] = in.readByte();
				}
				int pos = 1 + count * 5;
				if (in.readBoolean()) {
					this.frames[frame][pos] = 1;
				} else {
					this.frames[frame][pos] = 0;
				}
				++pos;
				if (this.frames[frame][pos - 1] == 1) {
					this.frames[frame][pos] = in.readByte();
					++pos;
					this.frames[frame][pos] = in.readByte();
					++pos;
					this.frames[frame][pos] = in.readByte();
					++pos;
					this.frames[frame][pos] = in.readByte();
					++pos;
				}
				this.frames[frame][pos] = in.readByte();
				++pos;
				this.frames[frame][pos] = in.readByte();
				++pos;
				this.frames[frame][pos] = in.readByte();
				++pos;
				this.frames[frame][pos] = in.readByte();
			}
			this.unitSize = in.readByte();
			this.unitCount = in.readByte();
			this.sequenceCount = in.readShort();
			this.sequences = new int[this.sequenceCount][];
			for (int seq = 0; seq < this.sequenceCount; ++seq) {
				byte count = in.readByte();
				this.sequences[seq] = new int[count];
				for (int unit = 0; unit < count; ++unit) {
					this.sequences[seq][unit] = in.readShort();
				}
				// Each sequence ends with a byte and a boolean that are read and dropped.
				in.readByte();
				in.readBoolean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
