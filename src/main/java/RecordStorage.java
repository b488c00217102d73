/*
 * Keeps a level header and a ranked list of name and value pairs in a named record store of two
 * records. Record 1 holds the header bytes; record 2 holds every value as an int, followed by all
 * names joined into one UTF string. load opens or creates the store, seeding it from the caller's
 * arrays when it is empty and otherwise reading into them. save sorts the arrays by value, highest
 * first, and overwrites both records; both methods fill or reorder the caller's arrays in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage 
{
	private RecordStore store;
	private String storeName;
	
	public RecordStorage(String aName) 
	{
		this.storeName = aName;
	}
	
	/**
	 * Exchange sort into descending order that swaps each name along with its value: values {3, 7,
	 * 5} become {7, 5, 3}.
	 */
	public static void sortByValue(int[] aValues, String[] aNames) 
	{
		BomberCanvas.lastEvent = "Storage.recordOrder";
		int aTemp = 0;
		String aTempName = null;
		for (byte i = 0; i < aValues.length; i = (byte)(i + 1))
       	{
            	for(int j = i + 1; j < aValues.length; j++)
            	{
            		if(aValues[i] < aValues[j])
                   	{
            			aTemp = aValues[i];
            			aValues[i] = aValues[j];
            			aValues[j] = aTemp;
                    	    	aTempName = aNames[i];
            			aNames[i] = aNames[j];
                    	    	aNames[j] = aTempName;
                   	}
            	}
        }
	}
	
	/**
	 * Leaves the store open for its callers to close; with aFirstWrite the two addRecord calls on
	 * an empty store create record ids 1 and 2, which the else branch and load later address.
	 */
	private void writeRecords(boolean aFirstWrite, byte[] levelHeader, String[] aNames, int[] aValues) 
	{
		BomberCanvas.lastEvent = "Storage.initStore";
		try
		{
			DataOutputStream aDataOut = null;
			StringBuffer aBufferStr = new StringBuffer();
			ByteArrayOutputStream aByteBufferStr = new ByteArrayOutputStream();
			aDataOut = new DataOutputStream(aByteBufferStr);
			for (int i = 0; i < aValues.length; i++) 
			{
				aDataOut.writeInt(aValues[i]);
				aBufferStr.append(aNames[i]);
			}
			aDataOut.writeUTF(aBufferStr.toString());
			byte[] aArrayNamesValues = aByteBufferStr.toByteArray();
			
			if (aFirstWrite)
			{
				store.addRecord(levelHeader, 0, levelHeader.length);
				store.addRecord(aArrayNamesValues, 0, aArrayNamesValues.length);
			}
			else 
			{
				store.setRecord(1, levelHeader, 0, levelHeader.length);
				store.setRecord(2, aArrayNamesValues, 0, aArrayNamesValues.length);
			}
		} 
		catch (Exception ex) 
		{
			// Any write failure only sets BomberCanvas.gameState to 8.
			BomberCanvas.gameState = 8;
		}
	}
	
	public final void load(byte[] aLevelHeader, String[] aNames, int[] aValues) 
	{
		BomberCanvas.lastEvent = "Storage.readStore";
		try 
		{
			this.store = RecordStore.openRecordStore(this.storeName, true);//true表示要这个store不存在时，创建一个新的
			// An empty store is seeded with the arrays as passed, so callers must hand in their
			// defaults.
			if (this.store.getNumRecords() == 0)
				writeRecords(true, aLevelHeader, aNames, aValues);
			else 
			{
				DataInputStream aDataIn = null;
				byte[] aArrayHeader = this.store.getRecord(1);
				// Only aLevelHeader.length bytes are copied back, so the caller's array decides
				// how much of the stored header is used.
				System.arraycopy(aArrayHeader, 0, aLevelHeader, 0, aLevelHeader.length);
				aArrayHeader = this.store.getRecord(2);
				ByteArrayInputStream aByteBufferIn = new ByteArrayInputStream(aArrayHeader);
				aDataIn = new DataInputStream(aByteBufferIn);
				for (int i = 0; i < aValues.length; i++)
				{
					aValues[i] = aDataIn.readInt();
				}
				String aBufNames = aDataIn.readUTF();
				// Names are sliced at i times the length of the current entry, so the split
				// matches only when every entry already has the same length as each stored name.
				for (byte i = 0; i < aNames.length; i++) 
				{
					int aLen = aNames[i].length();
					aNames[i] = aBufNames.substring(i * aLen, i * aLen + aLen);
				}
	
				aDataIn.close();
				aByteBufferIn.close();
			}
			this.store.closeRecordStore();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			// A read that fails partway still closes the store it opened.
			try
			{
				this.store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final void save(byte[] aLevelHeader, String[] aNames, int[] aValues) 
	{
		BomberCanvas.lastEvent = "Storage.saveStore";
		try 
		{
			// Records 1 and 2 must already exist, as a prior load ensures, since writeRecords uses
			// setRecord on this path.
			this.store = RecordStore.openRecordStore(this.storeName, true);
			sortByValue(aValues, aNames);
			writeRecords(false, aLevelHeader, aNames, aValues);
			this.store.closeRecordStore();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			BomberCanvas.gameState = 8;
		}
	}
}
