/*
 * Turns receipt descriptions, given as XML or as semicolon-separated text lines, into checksummed
 * command frames and exchanges them with a device over the btoothPrinter link. Every exchange goes
 * through write, which first drains pending input, and read, with ZekaReady polling before most
 * commands until the device answers with byte 0x05. PrintBon uses the 0x02 frame format built by
 * sendCMD. PrintDaisyBon uses the 0xAA format built by SendTransCMD, which is addressed with the
 * identifier returned by GetSN. Both print methods swallow exceptions and return an empty string
 * on failure; on success they return the receipt number.
 */
package com.ixnovio.tremol;

import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("all")
public class tremol {
	btoothPrinter BT = null;
	/**
	 * Defaults only; the constructor always replaces both credentials with the values from db.
	 */
	private String  OP_id ="1";
	private String  OP_pass = "0000";
	public  boolean IS_ZEKA_S = false;
	int frameCounter=1;
	/**
	 * Receipt number parsed from the reply to transaction command 0x7a; -1 means none, and each
	 * PrintDaisyBon and PrintBon call resets it first.
	 */
	private int BONNUMB = -1;
	/**
	 * Holds the last response passed to chekResultOK, whether or not it was accepted.
	 */
	byte[] lastres=null;
	public tremol(String bt_mac){
		OP_id = db.OPER;
		OP_pass = db.PASS;
		BT = new btoothPrinter(bt_mac);
		// With both streams null the link is dropped, so read then returns null, write does
		// nothing and ZekaReady is always false.
		if(BT.outStream==null && BT.inStream==null)BT = null;
	}
	public byte[] read(int timeout_ms){
		byte[] res = null;
		if(BT!=null)res = BT.read(timeout_ms);
		return res;
			
	}
	public void write(byte[] buff){
		if(BT!=null){
			// Reads for up to 150 ms and throws the bytes away, so the next read sees the reply to
			// this frame rather than stale input.
			read(150);
			BT.write(buff);
		}
	}
	
	public String PrintBon(String xml){
		BONNUMB = -1;
		if(!ZekaReady())return "";
		// The bytes from GetSN are decoded as windows-1252 and checked with db.checkRegister; a
		// failed check returns "-100" and nothing is sent.
		if(!db.checkRegister(EncodingUtils.getString(GetSN(), "windows-1252"))) return "-100";
		
		try{
			Document doc=new xmlP().getDomElement(xml);
		    NodeList receipts=doc.getElementsByTagName("TremolFpServer");
		    // only the first receipt node is printed
		    for(int i=0;i<receipts.getLength();i++){
		    	Node nNode=receipts.item(i);
				NamedNodeMap NodeI=nNode.getAttributes();
		        String Tremol_BON="";
		    	// Type "4" opens with command 46 and just the operator and password; every other
		    	// type opens with command 48 and fixed-width header fields, and the matching close
		    	// at the end uses 47 or 54.
		    	if(NodeI.getNamedItem("Type").getNodeValue().contentEquals("4")){
		        	Tremol_BON+=OP_id+";";
		        	Tremol_BON+=OP_pass+";";
		        	sendCMD(46,EncodingUtils.getBytes(Tremol_BON,("windows-1252")));
		        }else{
			    	Tremol_BON+=OP_id+";";
			    	Tremol_BON+=OP_pass+";";
			    	Tremol_BON+=NodeI.getNamedItem("Type").getNodeValue()+";";
			    	Tremol_BON+="0;";
			    	Tremol_BON+="3;";
			    	// Each header value goes through substr, so it is cut or space-padded to an
			    	// exact width (32 characters for the company fields).
			    	Tremol_BON+=substr(NodeI.getNamedItem("CompanyName").getNodeValue(),32)+";";
			    	Tremol_BON+=substr(NodeI.getNamedItem("CompanyAddress").getNodeValue(),32)+";";
			    	Tremol_BON+=substr(NodeI.getNamedItem("CompanyCity").getNodeValue(),32)+";";
			    	Tremol_BON+=substr(NodeI.getNamedItem("CompanyVAT").getNodeValue(),20)+"-00;";
			    	Tremol_BON+="                      ;";
			    	Tremol_BON+=substr(NodeI.getNamedItem("AppliedToReceipt").getNodeValue(),23)+";";
			    	Tremol_BON+=substr(NodeI.getNamedItem("AppliedToReceiptDate").getNodeValue(),14)+";";
			    	sendCMD(48,EncodingUtils.getBytes(Tremol_BON,"windows-1252"));
			    	}
		        	NodeList listabon=nNode.getChildNodes();
		        	for(int j=0;j<listabon.getLength();j++){
		        		nNode=listabon.item(j);
						String str=nNode.getNodeName();
						NamedNodeMap NodeI2=nNode.getAttributes();
			        	if(str.contentEquals("Item")){
				        	Tremol_BON="";
				        	Tremol_BON+=substr(NodeI2.getNamedItem("Code").getNodeValue(),20)+";";
				        	// Up to three extra description lines are joined to the first with
				        	// '$', each cut or padded to 30 characters.
				        	Tremol_BON+=substr(NodeI2.getNamedItem("Description").getNodeValue(),30);
						  if(NodeI2.getNamedItem("Description1")!=null)
				        	Tremol_BON+="$"+substr(NodeI2.getNamedItem("Description1").getNodeValue(),30);
								 if(NodeI2.getNamedItem("Description2")!=null)
				        	Tremol_BON+="$"+substr(NodeI2.getNamedItem("Description2").getNodeValue(),30);
								 if(NodeI2.getNamedItem("Description3")!=null)
				        	Tremol_BON+="$"+substr(NodeI2.getNamedItem("Description3").getNodeValue(),30);
				        	Tremol_BON+=";";
				        	Tremol_BON+=NodeI2.getNamedItem("").getNodeValue()+";";
									if(NodeI2.getNamedItem("")!=null && NodeI2.getNamedItem("").getNodeValue().contentEquals("1")){
										switch(NodeI2.getNamedItem("").getNodeValue().charAt(0)){
											case 'A':
												Tremol_BON+=" 7%;";
												break;
											case 'B':
												Tremol_BON+="10%;";
												break;
											case 'C':
												Tremol_BON+="15%;";
												break;
											case 'E':
												Tremol_BON+=" 0%;";
												break;
											default:
												break;
										}
									}else Tremol_BON+=" 0%;";
				    			// Decimal commas are turned into dots before parsing, so "1,50" is
				    			// read as 1.5; Discount and Surcharge are copied as text after
				    			// ",-" or ",+" with the same replacement.
				    			float price=Float.valueOf(NodeI2.getNamedItem("Price").getNodeValue().replace(',', '.'));
				    			Tremol_BON+=String.format("", Float.valueOf(price));
				           	 if(NodeI2.getNamedItem("Quantity")!=null){
				    				float quantity=Float.valueOf(NodeI2.getNamedItem("Quantity").getNodeValue().replace(',', '.'));
				    			 	Tremol_BON+=String.format("", Float.valueOf(quantity));
				    			}
				    			if(NodeI2.getNamedItem("Discount")!=null){
									Tremol_BON+=",-";
									Tremol_BON+=NodeI2.getNamedItem("Discount").getNodeValue().replace(',', '.');
				    			}
				    			if(NodeI2.getNamedItem("Surcharge")!=null){
				    				Tremol_BON+=",+";
				    				Tremol_BON+=NodeI2.getNamedItem("Surcharge").getNodeValue().replace(',', '.');
				    			}
				    			// The result of sendCMD is ignored, so a rejected item does not
				    			// stop the receipt.
				    			sendCMD(49,EncodingUtils.getBytes(Tremol_BON,"windows-1252"));
				    		}
				    		if(str.contentEquals("AdditionalLine")){
				        	Tremol_BON="";
								if(NodeI2.getNamedItem("Message")!=null)
								Tremol_BON+=substr(NodeI2.getNamedItem("Message").getNodeValue(),30)+";";
				    			sendCMD(55,EncodingUtils.getBytes(Tremol_BON,"windows-1252"));
				    		}
				    		if(str.contentEquals("Payment")){
				        	Tremol_BON="";
				        	Tremol_BON+=NodeI2.getNamedItem("Type").getNodeValue()+";";
									Tremol_BON+="0;";
								Tremol_BON+=NodeI2.getNamedItem("Amount").getNodeValue();
				    			sendCMD(53,EncodingUtils.getBytes(Tremol_BON,"windows-1252"));
				    		}
			         }
			    	if(NodeI.getNamedItem("Type").getNodeValue().
					contentEquals("4")) sendCMD(47,new byte[]{}  );
			    	else sendCMD(54,new byte[]{}  );

			    	// The receipt number comes from a separate GetLastBon query after the close
			    	// command.
			    	return ""+GetLastBon();
			}
		}catch(Exception e){}
		return "";
	}
	
	/**
	 * Returns exactly len characters: longer strings are cut and shorter ones padded with spaces,
	 * so substr("ABC",5) gives "ABC  ", and null gives len spaces.
	 */
	private String substr(String str, int len) {
		if(str==null)str="";
		if(str.length()>len)return str.substring(0, len);
		int cur=str.length();
		while(cur<len){
			cur++;
			str=str+" ";
		}
		return str;

	}
	public String PrintDaisyBon(String BonContents)
	{	
		try{
			BONNUMB = -1;
			if(!ZekaReady())return "";
			byte[] zeka_sn = GetSN();
			// Command 0x61 and then 0x64 with byte 0x05 must both be accepted before any line is
			// processed.
			boolean  TransRes =  SendTransCMD(0x61, new byte[]{},zeka_sn) ;
			if(!TransRes) return "";
			
			TransRes =  SendTransCMD(0x64, new byte[]{(byte)0x05}, zeka_sn) ;
			if(!TransRes) return "";
			String[] linii=BonContents.split("\n");
			for(String line:linii){
				if(line.trim().length()==0)continue;
				switch(line.trim().charAt(0)){
					case 'S':
					String[] part=line.trim().split(";");
					// Lines without exactly nine fields are skipped silently.
					if(part.length!=9)break;
					String OpAndName=part[1].trim();
					while(OpAndName.length()<24)OpAndName=OpAndName+" ";
					// Separators are stripped and the digits zero-padded without truncating, so
					// "1.50" becomes "00000150" and quantity "1.000" becomes "000001000"; with
					// field 6 set to "2", the line ends in "100".
					String Prace=part[2].replace(",", "").replace(".", "");
					while(Prace.length()<8)Prace="0"+Prace;
					String Kol=part[3].replace(",", "").replace(".", "");
					while(Kol.length()<9)Kol="0"+Kol;
					String PostF=OpAndName+Prace+"2"+Kol+(Integer.valueOf(part[6])-1)+"00";
					TransRes =  SendTransCMD(0x70, ANSIItoASCII(PostF.getBytes("windows-1251")), zeka_sn) ;
					if(!TransRes) return "";
					break;
					case 'P':
					case 'Y':
						String[] blago=line.trim().split(";");
						for(int k=1;k<blago.length;k++){
							// Each field after the marker that is longer than one character after
							// trimming is space-padded to 34 characters and sent as its own 0x54
							// command.
							if(blago[k].trim().length()>1){
							String text=blago[k].trim();
							while(text.length()<34)text=text+" ";
							TransRes =  SendTransCMD(0x54, ANSIItoASCII(text.getBytes("windows-1251")), zeka_sn) ;
							if(!TransRes) return "";
							}
						}
					break;
					case 'E':
						String[] part2=line.trim().split(";");
						if(part2.length!=9)break;
						String OpAndName2=part2[1].trim();
						while(OpAndName2.length()<24)OpAndName2=OpAndName2+" ";
						String Prace2=part2[2].trim().replace(",", "").replace(".", "");
						while(Prace2.length()<8)Prace2="0"+Prace2;
						String Kol2=part2[3].trim().replace(",", "").replace(".", "");
						while(Kol2.length()<9)Kol2="0"+Kol2;
						// Differs from the 'S' case only in its suffix: "1", then field 6
						// unchanged, then "0".
						String PostF2=OpAndName2+Prace2+"2"+Kol2+"1"+Integer.valueOf(part2[6])+"0";
						TransRes =  SendTransCMD(0x70, ANSIItoASCII(PostF2.getBytes("windows-1251")), zeka_sn) ;
						if(!TransRes) return "";
					break;
					case 'T':
						String a="";
						if(line.trim().split(";").length>=3)a=line.trim().split(";")[1]+"      ";
    	    // The result of 0x71 is not checked; only the following 0x7a decides the return value,
    	    // which is BONNUMB as text on success.
    	    SendTransCMD(0x71, ANSIItoASCII(a.getBytes("windows-1251")), zeka_sn) ;
 				return SendTransCMD(0x7a, new byte[]{}, zeka_sn) ? ""+BONNUMB : "";
					default:
				}
				if(!TransRes) return "";
			}
		}
		catch(Exception e){}
		// Text without a 'T' line, as well as any exception, ends here with an empty result.
		return "";
	}

	   public boolean sendCMD(int comand ,byte[] DATA ){
	        int cur=0;
	        // The frame holds 0x02, a length byte of 35 plus the data size, a sequence byte, the
	        // command, the data, two checksum characters and byte 10.
	        byte[] buff=new byte[DATA.length+7];
	        buff[0]= (byte)0x02;
	        buff[1]=(byte)(35+DATA.length);
			// The counter cycles so that sequence bytes run 34 up to 133 and then restart at 33.
			if(frameCounter++>100) frameCounter=1;
			buff[2]=(byte)(32+frameCounter);
			buff[3]=(byte)comand; //код команды, CMD
			for(byte a:DATA){
			  buff[4+cur]=a;
	          cur++;
	          }
	        AddCRC(buff, buff.length-3, 1);

	        if(ZekaReady()) write(buff);
			return chekResultOK(read(2000));
	    }
	
	/**
	 * Drops the four header bytes and the three trailing checksum and terminator bytes, so a
	 * 10-byte reply yields bytes 4 to 6; the input must be at least 7 bytes long.
	 */
	public byte[] getDAtafromCmd(byte[] res){
		byte[] rez=new byte[res.length-7];
		for(int i=0;i<rez.length;i++)rez[i]=res[i+4];
		return rez;
	}
	public byte[] GetSN(){
		if(!ZekaReady())return new byte[6];
		write(new byte[]{});
		try{Thread.sleep(150);}catch(Exception e){}
		byte[] res=read(2000);

			// A reply starting with 0x0E yields bytes 1 to length-4; any other reply gives six
			// zero bytes.
			if(res[0]==0x0E){
				byte[] rez=new byte[res.length-4];
				for(int i=1;i<=rez.length;i++)rez[i-1]=res[i];
				return rez;
			}
			return new byte[6];
			}
	
	public byte[] getInvoice(){
		
		if(ZekaReady()) write(new byte[]{});
		return read(2000);
	}
	 //---------------------------------получить номер последнего бона------------------
	public int GetLastBon(){
        // Up to ten attempts; a reply starting with 0x02 whose bytes 4 to 9 do not parse as an
        // integer triggers another attempt, and -1 means all attempts failed.
        for(int i=0;i<10;i++){
			if(ZekaReady()){
			write(new byte[]{});
			byte[] res=read(2000);
			if(res.length>0 && res[0]==0x02){
				try{
					String lastnum= EncodingUtils.getString(new byte[]{
			    			res[4], res[5], res[6], res[7], res[8], res[9]
			    	},"windows-1258");

					return Integer.parseInt(lastnum);
				}catch(Exception e){
					continue;
				}
			 }
			}
	        }
        	return -1;
		}

	public void otchet(String XorZ){
		// String.getBytes() uses the platform default charset here, unlike the explicit code pages
		// used elsewhere.
		sendCMD(124,XorZ.getBytes());
	}

	private boolean SendTransCMD(int CMD, byte[] DATA, byte[] zeka_sn)
	{	

			// Layout: 0xAA, the first six identifier bytes, the command, the data, then the
			// checksum and terminator; zeka_sn needs at least six bytes.
			byte[] buff=new byte[DATA.length+11];
					buff[0]= (byte) 0xAA;
					for(int i=1;i<7;i++) buff[i]=zeka_sn[i-1];
					buff[7]=(byte)CMD;
					int cur=0;
					for(byte a:DATA)
					{cur++;
					buff[7+cur]=a;
					}
					
					AddCRC(buff, buff.length-3, 0);
					write(buff);
					if(CMD==0x7a) {try{ Thread.sleep(500);}catch (InterruptedException e) {}
					byte[] res=read(2000);
					
					if(chekResultOK(res) && res.length>23){
						int cur2=0;
						byte[] numb=new byte[20];
						// The number is read from byte 18 up to the first space and trimmed before
						// parsing.
						for(int i=18;i<res.length;i++){
							if(res[i]==0x20)break;
							numb[cur2]=res[i];
							cur2++;
						}
						try{
						BONNUMB=Integer.parseInt(EncodingUtils.getString(numb,"windows-1251").trim());
						return true;
						}catch(Exception e){ BONNUMB =-1;
						return false;}
					}
					return false;
					}else
				return chekResultOK(read(2000));

	}
	
	private void sendACK(byte[] zeka_sn)
	{
				// Copies identifier bytes 1 to 6 into positions 2 to 7, so zeka_sn needs at least
				// seven bytes.
				byte[] buff=new byte[11];
				buff[0]=(byte) 0x02;
				buff[1]=(byte) 0x06;
				for(int i=2; i<8; i++)  buff[i]=zeka_sn[i-1];
				AddCRC(buff, buff.length-3, 1);
				buff[buff.length-1]=(byte) 0x0A;
				write(buff);
	}
	
	/**
	 * XORs bytes FirstIndex up to cmdlen-1 and writes each nibble plus 0x30 followed by byte 10;
	 * an XOR of 0x5A gives "5", ":", 10.
	 */
	private void AddCRC(byte[] cmd,int cmdlen,int FirstIndex)
	{
		byte xor=0x00;
		int i;
		for(i=FirstIndex;i<cmdlen;i++)
			xor^=cmd[i];
			
	cmd[i++] = (byte)((((xor) & 0xFF)>>4) | 0x30);	// старший ниббл
    cmd[i++] = (byte) ((xor & 0x0F) | 0x30);		// младший ниббл
    cmd[i] =  (byte) 10;
	}

	
	private boolean ZekaReady()  {
		if(BT==null)return false;
		// Up to 300 attempts, each with a 150 ms drain, a 200 ms read and a 100 ms pause, so an
		// absent device blocks the caller for a long time.
		for(int i=0;i<300;i++)
		{
			write(new byte[]{});
		  byte[] res=read(200);
			  for (byte b : res) 
				if(b==0x05)
				  return true;
				  
		       try{Thread.sleep(100);}catch(Exception e){}
		}
		return false;
		}
	
	private boolean chekResultOK(byte[] res) {

    	  	  lastres=res;
	    	// An empty reply counts as a failure.
	    	if(res.length>0 && res[0]==0x06){
	    		return true;
	    		}else return false;
	}
	 private byte[] ANSIItoASCII(byte[] src){
	    	// Works in place: bytes from 192 to 255 are moved down by 64, so 0xC0 becomes 0x80,
	    	// and the caller's array is changed.
	    	for(int i=0;i<src.length;i++){
	    		if((src[i]&0xFF)>=192){
	    			src[i]-=64;
	    		}
			}
	    	return src;
	    }

	public void close(){
		if(BT!=null)
		BT.close();
	}
}
