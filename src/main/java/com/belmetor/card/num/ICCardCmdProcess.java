/*
 * Reads one tag from a payment card over CardSetting's open channel. getTagData selects an
 * application, using PPSE on contactless or else a fixed AID list, and takes the PDOL from the
 * select reply. It then sends a GPO built from that PDOL, turns the GPO reply into READ RECORD
 * commands, stores each record's body, and searches those bodies for the tag. WriteICSingleCmd
 * sends each command and follows 61 and 6C status words. Each step reads its input from
 * CardSetting.g_rspApdu, so the order of calls matters.
 */
package com.belmetor.card.num;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

public class ICCardCmdProcess {
	public static String strSelPSE="00a404000e315041592e5359532e4444463031";
	public static String strSelPPSE="00A404000E325041592E5359532E4444463031";//2PAY.SYS.DDF01
	public static String strGetECbalance="80CA9F7909";
	public static String strGetResponse="00C000005E";
	public static String strSelDCApp="00a4040007a0000003330101";
	final byte SelectPPSE[] = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, 0x32, 0x50, 0x41, 0x59, 0x2E,
			0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31, 0x00};
	final byte SelectDCApp[] = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x03, 0x33,
			0x01, 0x01, 0x01, 0x00};
	private TLVProcess tlvObj=null;
	public static short tagPDOL=(short)0x9F38;
	public static short tagCDOL1=0x8C;
	public static short tagCDOL2=0x8d;
	/**
	 * Record bodies from the current getTagData run with the outer header removed; cleared before
	 * records are read and searched by getSpecTagValue.
	 */
	private List<byte []> rdRecResData;
	
	public ICCardCmdProcess(){
		tlvObj = new TLVProcess();
		rdRecResData=new ArrayList<byte[]>();
	}
	/*发送单条指令，并获取返回值*/
	public byte[] ParserRtnOutAndSW(byte[] bw) {
		// Copies SW1 and SW2 of the last response into bw, stores hex forms of the data and of the
		// whole response in CardSetting, and returns the data bytes.
		bw[0] = (byte) CardSetting.g_rspApdu.getSW1();
		bw[1] = (byte) CardSetting.g_rspApdu.getSW2();

		CardSetting.g_retCmdData = TypeTransfer.bytes2Hex(CardSetting.g_rspApdu
				.getData());
		CardSetting.g_retCmdDataAndBw = TypeTransfer.bytes2Hex(CardSetting.g_rspApdu
				.getBytes());
		return CardSetting.g_rspApdu.getData();
	}
	
	public boolean runApdu(byte[] bapdu) {
		try {
			// A CardException is logged and reported as false; a successful transmit leaves the
			// reply in g_rspApdu.
			CardSetting.g_rspApdu = CardSetting.g_channel
					.transmit(new CommandAPDU(bapdu));
			if (CardSetting.g_rspApdu == null) {
				return false;
			}
			String strSel = TypeTransfer.bytes2Hex(CardSetting.g_rspApdu.getBytes());
			System.out.println("response: " + strSel);
		} catch (CardException e) {
			System.out.println("Error isCardPresent()" + e.toString());
			// if an error occurs
			return false;
		}
		return true;
	}
	
	public boolean WriteICSingleCmd(String strCmd) {
		boolean bOK = false;
		byte[] bCmd = null;
		byte[] scma;
		String strSCM;
		strCmd = TypeTransfer.removeBlank(strCmd);

		// With no ready card the command is not sent and the result is false.
		if (CardSetting.bICReady) {
			bCmd = TypeTransfer.StringToByte(strCmd);
			if (!runApdu(bCmd))
				return false;
			byte[] rtnData = ParserRtnOutAndSW(CardSetting.g_bw);
			// Only SW1 selects the branch; for 61 and 6C, SW2 is used as a length.
			switch (CardSetting.g_bw[0]) {
			case (byte) 0x90:
				if (CardSetting.g_rspApdu.getNr() != 0) {
					CardSetting.m_CmdRtnValue = TypeTransfer.bytes2HexNoWhiteSpace(rtnData);
				}
				bOK = true;
				break;
			case (byte) 0x61:
				// get response
				strSCM = "00 C0 00 00 1C";
				scma = TypeTransfer.StringToByte(strSCM);
				scma[4] = CardSetting.g_bw[1];
				bOK = WriteICSingleCmd(TypeTransfer.bytes2HexNoWhiteSpace(scma));
				break;
			case (byte) 0x6C:

				// Byte 4 of the original command is replaced with SW2 and the command is sent
				// again, e.g. 6C 10 resends it with 0x10 there.
				bCmd[4] = CardSetting.g_bw[1];
				bOK = WriteICSingleCmd(TypeTransfer.bytes2HexNoWhiteSpace(bCmd));
				break;
			default:
				// Any other SW1 counts as failure and clears the last value.
				CardSetting.m_CmdRtnValue = "";
				bOK = false;
				break;
			}

		}
		return bOK;
	}
	
	public boolean selectApp() {
        boolean m_ret=false;
        short lenWidth=0, offset=0;
        String strSelApp = "00a4040007";
        byte[] bSelApp = null;
        if (CardSetting.g_pdwActiveProtocol == 2) {//select PPSE
            m_ret=WriteICSingleCmd(strSelPPSE);
            if(m_ret)
            {
            	 
            	System.out.println("sel PSE cmd:"+CardSetting.m_CmdRtnValue);
            	 tlvObj.setParam(CardSetting.g_rspApdu.getData(),(short)0,(short)CardSetting.g_rspApdu.getData().length);
            	   
    	            // The offset walk assumes a fixed FCI layout. It skips the 6F header, an 84
    	            // element taken as 16 bytes in all, then one header, then a two-byte tag with
    	            // its length. With one-byte lengths, offset runs 2, 18, 20, 23.
    	            offset = tlvObj.find_by_tag((short)0x6F);
    	            lenWidth=tlvObj.getLengthWidth((short)1);
    	            
    	            offset=(short)(1+lenWidth);
    	            //84
            	    offset+=16;
            	    lenWidth=tlvObj.getLengthWidth((short)(offset+1));
            	    offset+=1+lenWidth;
            	    //A5
            	    lenWidth=tlvObj.getLengthWidth((short)(offset+2));
            	    offset+=2+lenWidth;
            	    
            	    // The parse is re-scoped to start at offset, so the 4F search covers only the
            	    // data after the skipped headers.
            	    tlvObj.setParam(CardSetting.g_rspApdu.getData(), offset, (short)CardSetting.g_rspApdu.getData().length);
            	    // Returns -1 when no 4F element follows the skipped headers, and selectApp
            	    // then fails.
            	    offset=tlvObj.find_by_tag((short)0x004F);
                    if(offset==-1)
                    {
                        return false;
                    }
            	    String strAppAID= tlvObj.getTagValue((short)0x004F);
            	    strSelApp=strSelApp+strAppAID;
            	    bSelApp = TypeTransfer.StringToByte(strSelApp);
            	    // Byte 4 becomes the AID length and replaces the 07 of the prefix, e.g. a
            	    // 16-character AID string gives 0x08.
            	    bSelApp[4] = (byte) (strAppAID.length()/2);
            	 
             	System.out.println("sel DCAPP cmd:"+TypeTransfer.bytes2HexNoWhiteSpace(bSelApp));
            	m_ret=WriteICSingleCmd(TypeTransfer.bytes2HexNoWhiteSpace(bSelApp));  
            	
            	System.out.println("sel DCAPP cmd:"+CardSetting.m_CmdRtnValue);
            	if(!m_ret)
            		return false;
            }
            else
            	return false;
            // On success g_rspApdu holds the application's select reply, which getTagData parses
            // next for the PDOL.
            return true;
        }
        else
        {
        	// Contact path: the dcAppList commands are sent in order, the first one answered with
        	// SW1 0x90 wins, and the result is false if none is.
        	for(int i=0;i<CardSetting.dcAppList.length;i++)
        	{
        		strSelApp= CardSetting.dcAppList[i];
            	
            	System.out.println("sel DCAPP cmd:"+strSelApp);
            	m_ret=WriteICSingleCmd(strSelApp);    
            	if(m_ret)
            		return true;
        	}      	
        	return false;
        }
	}
	
	  //获取GPO Command
    public byte[] getGPOCmd(byte[] bPDOL) {
        String strGPOCmd = "80A800000b8309";	//create GPO command
        String strGPOData = "";  		//create PDOL '
        tlvObj.setParam(bPDOL, (short) 0, (short) bPDOL.length);
        short tag,istart;
        short tagWidth=0, lenWidth=0;
        String strTemp = "";
        byte lenOfPdol=0;
        istart=0;
        tag=0;
        // PDOL entries carry a tag and a length but no value, so istart steps over the tag and the
        // length only; the loop stops on a bad width or on one that runs past the end.
        while (istart < bPDOL.length) {
            tagWidth = tlvObj.getTagWidth(istart);
            if (tagWidth <= 0 || istart + tagWidth > bPDOL.length)
                break;
            if (tagWidth == 2)
                tag = TypeTransfer.getShort(bPDOL, (short) istart);
            else if (tagWidth == 1) {
                byte[] bTe = new byte[2];
                bTe[0] = 0x00;
                bTe[1] = bPDOL[istart];
                tag = TypeTransfer.getShort(bTe, (short) 0);
            }
            lenWidth = tlvObj.getLengthWidth((short) (istart + tagWidth));
            if (lenWidth <= 0 || istart + tagWidth + lenWidth > bPDOL.length)
                break;
            // The last byte of the length field is the requested length; the value for that tag is
            // fetched at that length and added to the running total.
            strTemp = PbocPosSetting.getParValueByTag(tag, bPDOL[istart + tagWidth + lenWidth - 1]);
            lenOfPdol+=bPDOL[istart+tagWidth+lenWidth-1];
         
            istart= (short) (istart + tagWidth + lenWidth);
            strGPOData+=strTemp;
        }

        strGPOCmd += strGPOData;  //2+valueLenth
        byte[] bCmd = TypeTransfer.StringToByte(strGPOCmd);
        // Byte 4 (Lc) and byte 6 (the length after 83) replace the template's 0b and 09, e.g. PDOL
        // lengths 4 and 2 give lenOfPdol 6, byte 6 = 6 and byte 4 = 8.
        bCmd[4] = (byte) (2+lenOfPdol);
        bCmd[6] = lenOfPdol;
        return bCmd;
    }

    /*根据GPO返回信息 自动产生ReadRecord指令*/
    public List<byte[]> getReadRecordCmds(byte[] aflData, int iStart, int iEnd) {
        List<byte[]> rdRecCmds = new ArrayList<byte[]>();
        String strReadRec = "00b2010c00";
        byte SFI_Mask = 0x04;
        byte sfi = 0x00;
        byte recStartNum = 0x00;
        byte recEndNum = 0x00;
        // The AFL is read in four-byte entries from iStart. Each entry's first byte, ORed with
        // 0x04, becomes P2, and one command is built for each record number from the second byte
        // to the third, e.g. 08 01 03 00 gives P1 1, 2 and 3 with P2 0x0C.
        for (int i = iStart; i + 2 < iEnd && i + 2 < aflData.length; i += 4) {
            sfi = (byte) (aflData[i] | SFI_Mask);
            recStartNum = aflData[i + 1];
            recEndNum = aflData[i + 2];
            for (int j = recStartNum; j <= recEndNum; j++) {
                byte[] bRdRec = TypeTransfer.StringToByte(strReadRec);
                bRdRec[2] = (byte) j;
                bRdRec[3] = sfi;
                rdRecCmds.add(bRdRec);
            }
        }
        return rdRecCmds;
    }
    /*通过tag获取特定值*/
    private byte[] getSpecTagValue(int tagWidth,short sTag) {
    	byte[] bTagValueTemp = new byte[2];
    	byte[] tagValue=null;
    	short tagV1;
    	if (rdRecResData.size() == 0)
            return null;
        byte[] bTemp=null;
        short index=0, tagW=0;
        // Records are searched in the order they were read, and only their top-level elements are
        // checked; the first match ends the search.
        for (int i = 0; i < rdRecResData.size(); i++) {
            bTemp=rdRecResData.get(i);
            System.out.println("第一组数据："+TypeTransfer.bytes2HexNoWhiteSpace(bTemp));
            tlvObj.setParam(bTemp, (short) 0, (short) (bTemp.length-1));
            index=0;
            while(index<bTemp.length)
            {
            	tagW=tlvObj.getTagWidth(index);
            	int tlvW=tlvObj.getTLVWidth(index);
            	// A non-positive width or a tag past the end stops the scan of this record and
            	// moves on to the next one.
            	if(tlvW<=0 || tagW<=0 || index+tagW>bTemp.length)
            		break;
            	// Elements whose tag width differs from tagWidth are stepped over whole, so with
            	// width 1 a two-byte tag is never matched.
            	if(tagW!=tagWidth)
       		 	{
            		index+=tlvW;
       				continue;
       		 	}
            	if(tagWidth==1)
       		 	{
       			 	bTagValueTemp[0] = 0x00;
       			 	bTagValueTemp[1] = bTemp[index];
       		 	}
            	else if(tagWidth==2)
       		 	{
       			 bTagValueTemp[0] = bTemp[index];
       			 bTagValueTemp[1] = bTemp[index+1];
       		 	}
            	tagV1=TypeTransfer.getShort(bTagValueTemp,(short)0);
            	if(tagV1==sTag)
            	{
            		int iLen=tlvObj.getTLVWidth(index)-(tlvObj.getTagWidth(index)+
       					 tlvObj.getLengthWidth((short)(index+tlvObj.getTagWidth(index))));
            		int valueStart=index+tlvObj.getTagWidth(index)
            				+tlvObj.getLengthWidth((short)(index+tlvObj.getTagWidth(index)));
            		// A value range outside the record returns null instead of copying.
            		if(iLen<0 || valueStart<0 || valueStart+iLen>bTemp.length)
            			return null;
            		tagValue = new byte[iLen];
     		 	 	 System.arraycopy(bTemp, valueStart, tagValue, 0,iLen);
     		 	 	return tagValue;
            	}
            	index+=tlvW;
            }  
        }   
    	return null;  	
    }
  /*获取特定tag 值*/
    public String getTagData(short sTag) {
        boolean m_ret = false;
        short tlvOffset = 0;
        byte[] bTagValue, tempresp;
        m_ret=selectApp();
        if (!m_ret) {
            System.out.println("应用选择失败！");
            return "01";
        }
        // The PDOL (9F38) is located in the select reply, and its length is taken from the byte
        // just before the value.
        tlvObj.setParam(CardSetting.g_rspApdu.getData(),(short)0, (short)CardSetting.g_rspApdu.getData().length);
        tlvOffset=tlvObj.find_by_tag(tagPDOL);
        short valueOffSet=tlvObj.getValueOffset(tagPDOL);
        tempresp=CardSetting.g_rspApdu.getData();
        // A missing PDOL, or a length byte that is negative or runs past the reply, returns "01",
        // the same code as a failed select.
        if (tlvOffset == -1 || valueOffSet < 1 || valueOffSet > tempresp.length
                || tempresp[valueOffSet-1] < 0
                || valueOffSet + tempresp[valueOffSet-1] > tempresp.length) {
            System.out.println("应用选择失败！");
            return "01";
        }
        byte[] pdolData = TypeTransfer.getBytes(tempresp, valueOffSet, tempresp[valueOffSet-1]);       
        System.out.println("PDOL data:"+TypeTransfer.bytes2HexNoWhiteSpace(pdolData));
        
        /*发起GPO指令*/
        byte[] bGPOCmd = getGPOCmd(pdolData);
        // For contactless readers byte 7, the first byte of PDOL data, is set to 0x70; the length
        // check keeps this off a command that has no PDOL data.
        if(CardSetting.g_pdwActiveProtocol==2 && bGPOCmd.length>7)
        {
        	bGPOCmd[7]=0x70;
        }
        System.out.println("GPO cmd:"+TypeTransfer.bytes2HexNoWhiteSpace(bGPOCmd));
        m_ret=WriteICSingleCmd(TypeTransfer.bytes2HexNoWhiteSpace(bGPOCmd));
        if(!m_ret)
        {
        	System.out.println("GPO发送失败！");
        	return "01";
        }
        tempresp=CardSetting.g_rspApdu.getData();
        System.out.println("GPO response:"+TypeTransfer.bytes2HexNoWhiteSpace(tempresp));
        
        rdRecResData.clear();
        // AFL entries are read from byte 4 of the GPO reply up to its end.
        List<byte[]> rdRecCmds = getReadRecordCmds(tempresp, 4, tempresp.length);
        for (int i = 0; i < rdRecCmds.size(); i++) {
        	System.out.println("record :"+TypeTransfer.bytes2HexNoWhiteSpace(rdRecCmds.get(i)));
        	m_ret=WriteICSingleCmd(TypeTransfer.bytes2HexNoWhiteSpace(rdRecCmds.get(i)));
        	// A failed READ RECORD is logged and skipped, and reading continues with the next
        	// command.
        	if(!m_ret)
            {
            	System.out.println("ReadRecord发送失败！");
            }
        	else
        	{
        	tempresp=CardSetting.g_rspApdu.getData();  
        	System.out.println("tempresp :"+TypeTransfer.bytes2HexNoWhiteSpace(tempresp));
        	tlvObj.setParam(tempresp, (short) 0, (short)(tempresp.length-1));
        	// cutLen is the outer tag width plus its length-field width, e.g. 2 for a one-byte tag
        	// and a one-byte length, so only the inner elements are stored.
        	int cutLen=tlvObj.getTagWidth((short)0)+tlvObj.getLengthWidth(tlvObj.getTagWidth((short)0));
        	int bTempLen=tempresp.length - cutLen;
        	if(cutLen<0 || bTempLen<0)
        	{
        		System.out.println("ReadRecord发送失败！");
        		continue;
        	}
        	byte[] bTemp=new byte[bTempLen];
        	System.arraycopy(tempresp, cutLen, bTemp, 0,bTempLen);
        	rdRecResData.add(bTemp);
        	System.out.println("record response:"+TypeTransfer.bytes2HexNoWhiteSpace(tempresp));
        	}
        }
        // Only one-byte tags are matched here, as with tagPan 0x5A; on a miss the null value is
        // passed on to the hex conversion.
        bTagValue = getSpecTagValue(1,sTag);
        return TypeTransfer.bytes2HexNoWhiteSpace(bTagValue);
    }
    
}
