/*
 * Shows a progress gauge and status text while a background thread either sends queued mail over
 * SMTP or downloads mail over POP3 for the stored accounts, and can also poll mailboxes at an
 * interval. startWorker shows the form and starts run on a worker thread. commandAction, on the UI
 * side, talks to that thread through the cancelled, repeat and polling flags, and by closing the
 * stream a read is blocked on. All protocol traffic passes through the shared lineBuf: readLine
 * and readResponse fill it, expectOk and expectReply check reply codes, readNumber and
 * readTrimmedLine parse from linePos, and sendLine and encodeAndWrite overwrite it. Each reply
 * must therefore be parsed before the next send. Results collect in a log that becomes the final
 * status, followed by a melody or vibration.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

class MailSyncForm extends Form
  implements Runnable,CommandListener
{
	/**
	 * Thread running run(); the poll command replaces it with a new thread when polling starts.
	 */
	Thread worker;
	/**
	 * List screen whose store supplies the default firstItem and which saves and deletes the
	 * messages handled here.
	 */
	ItemListScreen store;
	ActionHandler finisher;
	MailItem firstItem;
	/**
	 * totalCount is the denominator shown by setItemStatus. progress and progressMax drive the
	 * gauge and are reassigned per phase: recipients, attachment bytes, message bytes, or seconds
	 * of waiting.
	 */
	int totalCount,progressMax,progress;
	Gauge gauge;
	StringItem statusItem;
	String statusText;
	/**
	 * cancelled is set by the command handler and checked by the worker between steps and in
	 * readLine. repeat asks for one more normal run after a polling run is cancelled. polling
	 * makes a run only compare message counts.
	 */
	boolean cancelled,sending,polling,repeat;
	/**
	 * bytesSent and bytesReceived are totals printed in the summary. linePos and lineLen index the
	 * current line in lineBuf. bufPos and bufLen index the unread bytes of readBuf.
	 */
	int bytesSent,bytesReceived,linePos,lineLen,bufPos,bufLen;
	/**
	 * lineBuf is shared scratch for received reply lines, outgoing lines and encoder output, so
	 * its contents hold only until the next read, send or encode. readBuf holds raw bytes already
	 * taken from the socket.
	 */
	byte lineBuf[],readBuf[];
	/**
	 * Set only around the blocking read call, so that stopReading can close that stream from
	 * another thread.
	 */
	DataInputStream reading;
	FakeDisplay display;
	byte dataBuf[];
	StringBuffer log;
	RecordManager contacts;
	MediaModule mediaCtl;
	/**
	 * waitState stays 1 while an account editor is open, and showForm sets it back to 0. cycle
	 * counts polling rounds that ended without error; round 0 records the baseline counts.
	 * chunkDelay is the per-account pause in milliseconds between attachment chunks.
	 */
	int intervalMinutes,cycle,waitState,chunkDelay;

	static
	{
		CalraRel.classLoaded("eh");
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("eh");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	MailSyncForm()
	{
		super("");
		dataBuf=null;
		log=null;
	}

	/**
	 * Adds a 0 to 100 gauge and the status text, shows the form, and starts run on a new thread.
	 * It needs display, which only the full constructor sets, and it returns true in every case.
	 */
	boolean startWorker()
	{
		gauge=new Gauge("",false,100,0);
		append(gauge);
		statusItem=new StringItem("",MailMan.getText("co02"));
		append(statusItem);
		display.setCurrent(this);
		setCommandListener(this);
		worker=new Thread(this);
		worker.start();
		return true;
	}

	/**
	 * When no item is given, firstItem defaults to the head of the store's list. The priority 5
	 * command, which commandAction uses to start polling, is added only when receiving.
	 */
	MailSyncForm(String sTitle,FakeDisplay disp,ItemListScreen scr,ActionHandler finish,boolean snd,MailItem fItem,RecordManager cList)
	{
		super(sTitle);
		dataBuf=null;
		log=null;
		sending=snd;
		mediaCtl=null;
		cancelled=false;
		display=disp;
		store=scr;
		if(fItem!=null)
			firstItem=fItem;
		else
			firstItem=store.store.head;
		finisher=finish;
		contacts=cList;
		readBuf=new byte[128];
		polling=false;
		addCommand(new Command(MailMan.getText("mi00"),Command.BACK,1));
		if(!sending)
			addCommand(new Command(MailMan.getText("co24"),Command.SCREEN,5));
	}

	/**
	 * Reads one line, including its CR LF, into lineBuf and moves the parse cursor back to the
	 * line's start.
	 */
	void readResponse(DataInputStream dataIn)
		throws IOException
	{
		lineLen=readLine(dataIn,lineBuf,0);
		linePos=0;
	}

	/**
	 * Reads SMTP reply lines until the final one: a '-' in the fourth byte marks a continuation
	 * line that is skipped, and a space marks the last line, after which linePos points past the
	 * code. Any other code or shape throws with the line's text. For example, when expecting 250,
	 * "250-SIZE" is skipped and "250 OK" returns.
	 */
	boolean expectReply(DataInputStream dataIn,byte ctl1,byte ctl2,byte ctl3)
		throws IOException
	{
		while(true)
		{
			readResponse(dataIn);
			if(lineLen<4||
				lineBuf[0]!=ctl1||
				lineBuf[1]!=ctl2||
				lineBuf[2]!=ctl3
				)
				throw new IOException(new String(lineBuf,0,lineLen));
			if(lineBuf[3]==45)	// '-'
				continue;
			if(lineBuf[3]==32)	// ' '
			{
				linePos=4;
				return true;
			}
			throw new IOException(new String(lineBuf,0,lineLen));
		}
	}

	/**
	 * Accepts only a line that starts with "+OK" and is at least five bytes long (the code plus CR
	 * LF). linePos is left after "+OK" so readNumber can parse the numbers that follow, as in "+OK
	 * 3 1200".
	 */
	void expectOk(DataInputStream dataIn)
		throws IOException
	{
		readResponse(dataIn);
		linePos=3;
		if(lineLen<5||
			lineBuf[0]!=43||
			lineBuf[1]!=79||
			lineBuf[2]!=75)
			throw new IOException(new String(lineBuf,0,lineLen));
	}

	/**
	 * Encodes str as quoted-printable into lineBuf without writing it. If nothing needed escaping
	 * (result 1), the text is appended as it is; otherwise it is wrapped as an encoded word, so
	 * "Hi there" becomes =?charset?Q?Hi=20there?= because the space is escaped. A negative result
	 * means the text did not fit in one buffer line.
	 */
	void appendEncodedWord(StringBuffer sB,String str,int iCharset)
		throws IOException
	{
		int rv;
		rv=encodeAndWrite(null,str,1,true,null,0,iCharset);
		if(rv<0)
			throw new IOException("Error!");
		if(rv==1)
			sB.append(new String(lineBuf,0,lineLen));
		else
		{
			sB.append("=?");
			sB.append(MailMan.charsetName(iCharset));
			sB.append("?Q?");
			sB.append(new String(lineBuf,0,lineLen));
			sB.append("?=");
		}
	}

	/**
	 * Base64-encodes str with control characters dropped and returns the result from lineBuf; the
	 * input must fit in one line. Used for the AUTH LOGIN username and password.
	 */
	String encodeBase64(String str)
		throws IOException
	{
		int rv;
		rv=encodeAndWrite(null,str,2,true,null,0,0);
		if(rv<0)
			throw new IOException("Error!");
		return new String(lineBuf,0,lineLen);
	}

	/**
	 * Appends a leading space, an optional quoted and encoded display name, and then the address
	 * in angle brackets, for example ' "Ann" <a@x>'.
	 */
	void appendAddress(StringBuffer sB,String sName,String sAddr,int iCharset)
		throws IOException
	{
		if(sName!=null&&sName.length()>0)
		{
			sB.append(" \"");
			appendEncodedWord(sB,sName,iCharset);
			sB.append('"');
		}
		sB.append(" <");
		sB.append(sAddr);
		sB.append('>');
	}

	/**
	 * Copies the string's bytes into lineBuf, adds CR LF and writes them, which overwrites any
	 * reply line still held in lineBuf.
	 */
	void sendLine(DataOutputStream dataOut,String str)
		throws IOException
	{
		byte b[];
		int iU;
		b=str.getBytes();
		iU=b.length;
		System.arraycopy(b,0,lineBuf,0,iU);
		lineBuf[iU++]='\r';
		lineBuf[iU++]='\n';
		writeBytes(lineBuf,iU,dataOut);
		bytesSent+=iU;
	}

	/**
	 * A negative count writes the whole array.
	 */
	void writeBytes(byte b[],int u,DataOutputStream dataOut)
		throws IOException
	{
		if(u<0)
			u=b.length;
		dataOut.write(b,0,u);
	}

	/**
	 * Skips spaces, then parses decimal digits from linePos until the first non-digit or the line
	 * end, and throws when no digit was found. On "+OK 3 1200" after expectOk, two calls return 3
	 * and then 1200.
	 */
	int readNumber()
		throws IOException
	{
		int res,z;
		byte b;
		res=0;
		z=0;
		skipSpaces();
		while(true)
		{
			if(linePos>=lineLen)
				break;	// end of line
			b=lineBuf[linePos];
			if(b<48||b>57)
				break;
			res=res*10+b-48;
			z++;
			linePos++;
		}
		if(z==0)
			throw new IOException("Bad format!");
		return res;
	}

	void skipSpaces()
	{
		while(linePos<lineLen)
		{
			if(lineBuf[linePos]!=32)
				break;
			linePos++;
		}
	}

	/**
	 * Resetting the read buffer first keeps bytes buffered from this connection from being read on
	 * the next one. QUIT is sent whenever an output stream exists, for POP and SMTP alike. Each
	 * close error is ignored, so all three resources are always attempted.
	 */
	void closeConnections(Connection c,DataInputStream dataIn,DataOutputStream dataOut)
	{
		bufLen=0;
		bufPos=0;
		if(dataOut!=null)
		{
			try
			{
				try
				{
					sendLine(dataOut,"QUIT");	// don't care
				}
				catch(Throwable err)
				{
				}
				dataOut.close();	// don't care
			}
			catch(Throwable err)
			{
			}
		}
		try
		{
			if(dataIn!=null)
				dataIn.close();	// don't care
		}
		catch(Throwable err)
		{
		}
		try
		{
			if(c!=null)
				c.close();	// don't care
		}
		catch(Throwable err)
		{
		}
	}

	/**
	 * The outer loop makes one pass per polling round, or a single pass otherwise. Inside it, a
	 * do-while restarts the account loop after an account that failed. The inner while handles one
	 * account per iteration, either sending every flagged outgoing item or reading the mailbox.
	 */
	public void run()
	{
		AccountSettings accs;
		Connection conn;
		DataInputStream dataIn;
		DataOutputStream dataOut;
		FileSystem attachFile;
		int attachLeft,handledCount,changedCount;
		boolean error;

		accs=null;
		conn=null;
		dataIn=null;
		dataOut=null;
		attachFile=null;
		attachLeft=0;
		handledCount=0;
		changedCount=0;
		error=false;
		cancelled=false;
		try
		{
			int q;
			RecordManager accList;
			// startDelay is in seconds and is used only once. Delays of one second or less are
			// skipped; longer ones are waited in 500 ms steps so that Back can cancel, e.g. 3 s
			// gives six sleeps.
			q=MailMan.startDelay*1000;
			MailMan.startDelay=0;
			if(q>1000)
			{
				while(q>0&&!cancelled)
				{
					Thread.sleep(500);
					q-=500;
				}
				if(cancelled)
				{
					finisher.show();
					return;
				}
			}
			// Any failure while loading leaves accs null, which the first pass then reports as an
			// error.
			accList=new RecordManager(7);
			accList.loadAll(sending?16:272);
			accs=(AccountSettings)accList.head;
		}
		catch(Throwable err)
		{
			accs=null;
		}
		while(true)
		{
			AccountSettings acc;
			String tempFileName;
			FileSystem tempFile;
			acc=accs;
			totalCount=0;
			progressMax=0;
			bufLen=0;
			bufPos=0;
			progress=0;
			statusText="";
			chunkDelay=0;
			tempFileName=null;
			tempFile=null;
			// Each round starts a fresh log, so the final status shows only the last round.
			log=new StringBuffer();
			// One pass per failing account, so the accounts after it are still tried
			AccountSettings failed,lastFailed=null;
			do
			{
			failed=null;
			try
			{
				// With no account, an error message is recorded, the while loop below is skipped,
				// and the summary is still logged.
				if(acc==null)
				{
					error=true;
					if(sending)
						log.append(MailMan.getText("co03"));
					else
						log.append(MailMan.getText("co04"));
				}

				lineLen=0;
				// Reallocated for each pass. The 640 bytes leave room beyond the encoder's
				// 512-byte line limit for escapes and CR LF.
				lineBuf=new byte[640];
				while(acc!=null)
				{
					long timeStamp;
					int msgCount;
					chunkDelay=acc.chunkDelay;
					timeStamp=acc.createdTime;
					msgCount=0;

					setTitle(acc.email);

					if(sending)
					{
						boolean hasContacts=false;
						// Items with flag 0x100 are queued for sending. Each one adds four gauge
						// steps (MAIL, DATA, headers, end of data) plus one per recipient, so a
						// mail with a To address and two contact ids counts 4+1+2 = 7.
						for(MailItem item=firstItem;item!=null;item=item.next)
						{
							if((item.flags&0x100)!=0)
							{
								OutgoingMail mail=(OutgoingMail)item;
								msgCount++;
								progressMax+=4;
								if(mail.toAddress.length()>0)
									progressMax++;
								if(mail.addressIds!=null)
								{
									progressMax+=mail.addressIds.length;
									hasContacts=true;
								}
								if(mail.recipientNames!=null)
									progressMax+=mail.recipientNames.size();
							}
						}
						if(msgCount==0)
						{
							log.append(MailMan.getText("co05"));
							break;
						}
						// Contacts are loaded only when some mail refers to them by id and none
						// were passed to the constructor.
						if(hasContacts&&contacts==null)
						{
							setStatus(MailMan.getText("co06"));
							contacts=new RecordManager(6);
							contacts.loadAll(0);
						}
					}
					else if(acc.askBeforeFetch&&!polling)
					{
						AccountEditor editor;
						waitState=1;
						editor=new AccountEditor(acc,0,3);
						editor.navigator=this;
						editor.open(display,null);
						// Blocks until showForm resets waitState to 0.
						while(waitState==1)
							Thread.sleep(500);
					}

					// POP
					if(!sending||acc.smtpAuthMode==1)
					{
						closeConnections(conn,dataIn,dataOut);
						dataIn=null;
						dataOut=null;
						conn=null;
						if(!sending)
							log.append(acc.email);
						setStatus(MailMan.getText("co07"));
						// The port depends on whether SSL is chosen. The cancel check after the
						// streams are opened catches a Back pressed while connecting.
						conn=Connector.open((acc.popSsl?"ssl://":"socket://")+acc.popHost+":"+(acc.popSsl?acc.popSslPort:acc.popPort),Connector.READ_WRITE,true);
						dataIn=((InputConnection)conn).openDataInputStream();
						dataOut=((OutputConnection)conn).openDataOutputStream();
						if(cancelled)
							throw new IOException(MailMan.getText("e05"));
						expectOk(dataIn);
						setStatus(MailMan.getText("co09"));
						sendLine(dataOut,"USER "+acc.popLogin);
						expectOk(dataIn);
						setStatus(MailMan.getText("co10"));
						sendLine(dataOut,"PASS "+acc.popPassword);
						expectOk(dataIn);
					}

					// SMTP
					if(sending)
					{
						boolean useAuth;
						int sentNum;
						// Closes any POP session from the step above before connecting to SMTP.
						closeConnections(conn,dataIn,dataOut);
						dataOut=null;
						dataIn=null;
						conn=null;

						setStatus(MailMan.getText("co11"));
						conn=Connector.open((acc.smtpSsl?"ssl://":"socket://")+acc.smtpHost+":"+(acc.smtpSsl?acc.smtpSslPort:acc.smtpPort),Connector.READ_WRITE,true);
						dataIn=((InputConnection)conn).openDataInputStream();
						dataOut=((OutputConnection)conn).openDataOutputStream();
						if(cancelled)
							throw new IOException(MailMan.getText("e05"));
						expectReply(dataIn,(byte)'2',(byte)'2',(byte)'0');

						// Modes 2 and 3 use EHLO with AUTH LOGIN. Mode 3 sends the SMTP login and
						// mode 2 reuses the POP login. The base64 username and password must be
						// answered with 334, 334 and finally 235.
						useAuth=acc.smtpAuthMode>=2;
						sendLine(dataOut,(useAuth?"EHLO":"HELO")+" j2me.MailMan");
						expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
						if(useAuth)
						{
							setStatus(MailMan.getText("co12"));
							sendLine(dataOut,"AUTH LOGIN");
							expectReply(dataIn,(byte)'3',(byte)'3',(byte)'4');
							setStatus(MailMan.getText("co09"));
							sendLine(dataOut,encodeBase64(acc.smtpAuthMode==3?acc.smtpLogin:acc.popLogin));
							expectReply(dataIn,(byte)'3',(byte)'3',(byte)'4');
							setStatus(MailMan.getText("co10"));
							sendLine(dataOut,encodeBase64(acc.smtpAuthMode==3?acc.smtpPassword:acc.popPassword));
							expectReply(dataIn,(byte)'2',(byte)'3',(byte)'5');
						}

						totalCount=msgCount;
						sentNum=0;
						for(MailItem item=firstItem;item!=null;item=item.next)
						{
							if((item.flags&0x100)!=0)
							{
								OutgoingMail mail=(OutgoingMail)item;
								String charset;
								int charsetNum,nameCount;
								boolean hasTo;
								StringBuffer sB;
								sentNum++;
								setItemStatus(sentNum,"");
								charset=mail.getCharset();
								charsetNum=MailMan.charsetNumber(charset);
								// A missing attachment file ends sending for this account: break
								// leaves this loop, the sent count is logged, and the account loop
								// is left.
								if(mail.attachment.length()>0)
								{
									attachFile=FileSystem.open(mail.attachment,2);
									if(attachFile==null)
									{
										log.append(MailMan.getText("co13"));
										log.append(" '");
										log.append(mail.attachment);
										log.append("' ");
										log.append(MailMan.getText("co14"));
										error=true;
										break;
									}
									attachLeft=attachFile.getLength();
								}
								// MAIL
								sendLine(dataOut,"MAIL FROM:<"+acc.email+">");
								expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
								progress++;
								updateProgress(false);
								// Each contact whose timestamp equals one of the mail's ids gets
								// one RCPT. If fewer contacts matched than ids were given, sending
								// stops with an error, after the matched RCPTs have already been
								// sent.
								if(mail.addressIds!=null)
								{
									int idCount=mail.addressIds.length;
									int found=0;
									for(MailItem rec=contacts.head;rec!=null;rec=rec.next)
									{
										MailContact contact=(MailContact)rec;
										boolean match=false;
										for(int n=0;n<idCount;n++)
										{
											if(contact.timestamp==mail.addressIds[n])
											{
												match=true;
												break;
											}
										}
										if(match)
										{
											found++;
											sendLine(dataOut,"RCPT TO:<"+contact.email+">");
											expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
											progress++;
											updateProgress(false);
										}
									}
									if(found!=idCount)
									{
										log.append(MailMan.getText("co15"));
										error=true;
										break;
									}
								}
								nameCount=mail.recipientNames!=null?mail.recipientNames.size():0;
								for(int n=0;n<nameCount;n++)
								{
									sendLine(dataOut,"RCPT TO:<"+(String)mail.recipientAddresses.elementAt(n)+">");
									expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
									progress++;
									updateProgress(false);
								}
								if(mail.toAddress.length()>0)
								{
									sendLine(dataOut,"RCPT TO:<"+mail.toAddress+">");
									expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
									progress++;
									updateProgress(false);
								}
								sendLine(dataOut,"DATA");
								expectReply(dataIn,(byte)'3',(byte)'5',(byte)'4');
								progress++;
								updateProgress(false);

								// The To header lists the plain To address, then the matched
								// contacts, then the named recipients. They are joined by a comma
								// and CR LF, so each further address continues on a folded line
								// that starts with the space appendAddress adds.
								sB=new StringBuffer("To:");
								hasTo=false;
								if(mail.toAddress.length()>0)
								{
									sB.append(" <");
									sB.append(mail.toAddress);
									sB.append('>');
									hasTo=true;
								}
								if(mail.addressIds!=null)
								{
									int idCount=mail.addressIds.length;
									for(MailItem rec=contacts.head;rec!=null;rec=rec.next)
									{
										MailContact contact=(MailContact)rec;
										boolean match=false;
										for(int n=0;n<idCount;n++)
										{
											if(contact.timestamp==mail.addressIds[n])
											{
												match=true;
												break;
											}
										}
										if(match)
										{
											if(hasTo)
												sB.append(",\r\n");
											appendAddress(sB,contact.name,contact.email,charsetNum);
											hasTo=true;
										}
									}
								}
								for(int n=0;n<nameCount;n++)
								{
									if(hasTo)
										sB.append(",\r\n");
									appendAddress(sB,(String)mail.recipientNames.elementAt(n),(String)mail.recipientAddresses.elementAt(n),charsetNum);
									hasTo=true;
								}
								if(acc.email.length()>0)
								{
									sB.append("\r\nFrom:");
									appendAddress(sB,acc.senderName,acc.email,charsetNum);
								}
								if(mail.subject.length()>0)
								{
									sB.append("\r\nSubject: ");
									appendEncodedWord(sB,mail.subject,charsetNum);
								}
								// The send time is stored on the mail and also printed in the Date
								// header.
								mail.sentTime=System.currentTimeMillis();
								sB.append("\r\nDate: ");
								sB.append(MailMan.formatDate(mail.sentTime));
								sB.append("\r\nMIME-Version: 1.0");
								sB.append("\r\nContent-Type: ");
								// With an attachment, the body becomes the first part of a
								// multipart/mixed message with boundary =PART0=, and the
								// text/plain type below applies to that part.
								if(attachFile!=null)
								{
									sB.append("multipart/mixed; boundary=\"=PART0=\"\r\n\r\nMulti-part message!");
									sB.append("\r\n\r\n--=PART0=");
									sB.append("\r\nContent-Type: ");
								}
								sB.append("text/plain");
								if(charset.length()>0)
								{
									sB.append("; charset=\"");
									sB.append(charset);
									sB.append('"');
								}
								sB.append("\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
								// The header block is written with the default String.getBytes
								// encoding; non-ASCII names and subjects have already been escaped
								// by appendEncodedWord.
								writeBytes(sB.toString().getBytes(),-1,dataOut);
								bytesSent+=sB.length();
								progress++;
								updateProgress(false);
								// The body goes out raw (mode 0), with dots at line starts doubled
								// and bare LF turned into CR LF. Flag 0x1000 runs it through
								// formatBody first.
								encodeAndWrite(dataOut,(mail.flags&0x1000)>0?mail.formatBody(mail.body):mail.body,0,false,null,0,charsetNum);
								if(acc.signature.length()>0)
								{
									sendLine(dataOut,"\r\n\r\n");
									encodeAndWrite(dataOut,(mail.flags&0x1000)>0?mail.formatBody(acc.signature):acc.signature,0,false,null,0,charsetNum);
								}
								if(attachFile!=null)
								{
									String fileName;
									int sep,sep2,sep3,dot;
									// The file name is whatever follows the last '/', '\' or ':',
									// so "C:/pics/a.JPG" gives "a.JPG".
									fileName=mail.attachment;
									sep=fileName.lastIndexOf('/');
									sep2=fileName.lastIndexOf('\\');
									sep3=fileName.lastIndexOf(':');
									if(sep2>sep)
										sep=sep2;
									if(sep3>sep)
										sep=sep3;
									if(sep!=-1)
										fileName=fileName.substring(sep+1);
									sB.setLength(0);
									sB.append("\r\n\r\n--=PART0=");
									sB.append("\r\nContent-Type: ");
									// dot becomes -1 once a content type from the list was written
									dot=fileName.lastIndexOf('.');
									if(dot!=-1)
									{
										// Entries have the form ".ext:type" and are separated by
										// spaces or newlines. For "a.JPG", ext is ".jpg:", which
										// is found in the default list, and the text up to the
										// next space, "image/jpeg", is written. The extLen>2 check
										// skips a name that ends in a bare dot.
										String types=".eml:message/rfc822 "+SettingEntry.getString("conttype",".jpg:image/jpeg .gif:image/gif");
										String ext=fileName.substring(dot).toLowerCase()+':';
										int extLen,pos;
										if((extLen=ext.length())>2&&(pos=types.indexOf(ext))>=0)
										{
											int end=types.indexOf(' ',pos);
											if(end<0)
												end=types.indexOf('\n',pos);
											if(end<0)
												end=types.length();
											if(pos+extLen<end)
											{
												sB.append(types.substring(pos+extLen,end));
												dot=-1;
											}
										}
									}
									else
										dot=1;
									// No dot, an unknown extension, or an empty type falls back to
									// application/octet-stream.
									if(dot!=-1)
										sB.append("application/octet-stream");
									sB.append("; name=\"");
									sB.append(fileName);
									sB.append("\"\r\nContent-Disposition: attachment; filename=\"");
									sB.append(fileName);
									sB.append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n");
									writeBytes(sB.toString().getBytes(),-1,dataOut);
									bytesSent+=sB.length();
									// The gauge switches to the attachment's bytes and is restored
									// afterwards. The status shows the size rounded up to kb, so
									// 1500 bytes shows as 2kb.
									if(attachLeft>0)
									{
										int savedMax=progressMax;
										int savedProgress=progress;
										byte chunk[];
										progress=0;
										progressMax=attachLeft;
										sB.setLength(0);
										sB.append(mail.attachment);
										sB.append(' ');
										sB.append((attachLeft+1023)/1024);
										sB.append("kb");
										setStatus(sB.toString());
										// 60 input bytes encode to exactly 80 base64 characters
										// with no padding, and sendLine("") ends each chunk as one
										// line; only a shorter final chunk gets padding.
										chunk=new byte[60];
										while(attachLeft>0)
										{
											// A read that returns nothing while bytes are still
											// expected is treated as a failure named after the
											// file.
											int got=attachFile.read(chunk,0,60);
											if(got>0)
											{
												attachLeft-=got;
												encodeAndWrite(dataOut,null,2,false,chunk,got,-1);
												sendLine(dataOut,"");
												progress+=got;
												updateProgress(false);
												if(cancelled)
													throw new IOException(MailMan.getText("e05"));
												if(chunkDelay>0)
													Thread.sleep(chunkDelay);
											}
											else
												throw new IOException(mail.attachment);
										}
										progress=savedProgress;
										progressMax=savedMax;
									}
									// The closing boundary is followed by the end-of-data dot, and
									// sendLine adds the final CR LF, so the data ends in CR LF .
									// CR LF in both branches.
									sB.setLength(0);
									sB.append("\r\n\r\n--=PART0=");
									sB.append("--\r\n.");
									sendLine(dataOut,sB.toString());
									attachFile.close();
									attachFile=null;
								}
								else
									sendLine(dataOut,"\r\n.");
								// After the 250 reply the mail is marked as sent: the 0xff00 flag
								// bits are cleared, 0x200 is set, and uid becomes the negative
								// send time before the mail is saved.
								expectReply(dataIn,(byte)'2',(byte)'5',(byte)'0');
								mail.flags&=~0xff00;
								mail.flags|=0x200;
								mail.uid=-System.currentTimeMillis();
								if(store!=null)
									store.saveItem(mail);
								progress++;
								handledCount++;
							}
						}
						// This break leaves the account loop, so only the first loaded account is
						// used for sending.
						log.append(MailMan.getText("co16"));
						log.append(' ');
						log.append(sentNum);
						break;
					}

					// STAT returns the message count and the total size in octets.
					sendLine(dataOut,"STAT");
					expectOk(dataIn);
					int msgTotal=readNumber();
					int sizeTotal=readNumber();
					// Polling only compares counts. Round 0 stores the count; in later rounds an
					// account counts as changed once its count differs, and it keeps counting
					// while it is marked -5.
					if(polling)
					{
						// -5 marks a mailbox that changed since the first check
						if(cycle==0)
							acc.status=msgTotal;
						else if(acc.status==-5)
							changedCount++;
						else if(acc.status!=msgTotal)
						{
							changedCount++;
							acc.status=-5;
						}
					}
					else if(msgTotal>0)
					{
						byte headBuf[];
						int first,fetched,deleted;
						boolean listAll;
						int lineSizes[];
						String lineIds[];
						setStatus(MailMan.getText("co17"));
						dataBuf=new byte[4096];
						headBuf=new byte[4096];
						progress=0;
						// Each message gets one step for its LIST line and one for its UIDL line.
						progressMax=msgTotal*2;
						first=1;
						listAll=true;
						// maxMessages limits the run to the newest messages. With 50 on the server
						// and a limit of 20, first is 31, and LIST and UIDL are then requested per
						// message instead of as whole lists.
						if(acc.maxMessages>0&&msgTotal-acc.maxMessages+1>0)
						{
							listAll=false;
							first=msgTotal-acc.maxMessages+1;
						}
						lineSizes=null;
						lineIds=null;
						if(listAll)
						{
							// The arrays are indexed by message number 1..msgTotal, so slot 0
							// stays unused.
							lineSizes=new int[msgTotal+1];
							lineIds=new String[msgTotal+1];
							sendLine(dataOut,"LIST");
							expectOk(dataIn);
							for(int n=1;n<=msgTotal&&!error;n++)
							{
								int num,size;
								progress++;
								updateProgress(true);
								readResponse(dataIn);
								num=readNumber();
								size=readNumber();
								if(num==n)
									lineSizes[n]=size;
								else
									error=true;
							}
							if(!error)
							{
								readResponse(dataIn);
								// ".\r\n" is the three-byte list terminator.
								if(lineLen==3&&lineBuf[0]==46)
								{
									sendLine(dataOut,"UIDL");
									expectOk(dataIn);
									for(int n=1;n<=msgTotal&&!error;n++)
									{
										progress++;
										updateProgress(true);
										readResponse(dataIn);
										if(readNumber()==n)
											lineIds[n]=readTrimmedLine();
										else
											error=true;
									}
									readResponse(dataIn);
									if(lineLen!=3||lineBuf[0]!=46)
										error=true;
								}
								else
									error=true;
							}
						}
						if(error)
						{
							log.append("\nError in 'LIST'!");
							error=true;
							break;
						}
						fetched=0;
						deleted=0;
						totalCount=msgTotal;
						// From here on, the gauge counts message bytes against the STAT total.
						progressMax=sizeTotal;
						progress=0;
						for(int msgNum=first;msgNum<=msgTotal;msgNum++)
						{
							int progressStart,msgSize,uidLen;
							boolean known,doDelete,deleteLocal,fetchFull,forceFull,headersOnly;
							MailMessage mailInfo;
							String sUid;
							progressStart=progress;
							setItemStatus(msgNum,"");

							known=false;
							doDelete=false;
							deleteLocal=false;
							fetchFull=acc.fetchWhole;
							forceFull=false;
							headersOnly=false;
							mailInfo=null;

							if(listAll)
							{
								sUid=lineIds[msgNum];
								msgSize=lineSizes[msgNum];
							}
							else
							{
								sendLine(dataOut,"LIST "+msgNum);
								expectOk(dataIn);
								if(readNumber()!=msgNum)
								{
									log.append("\nError in 'LIST'!");
									error=true;
									break;
								}
								msgSize=readNumber();

								sendLine(dataOut,"UIDL "+msgNum);
								expectOk(dataIn);
								if(readNumber()!=msgNum)
								{
									log.append("\nError in 'LIST'!");
									error=true;
									break;
								}
								skipSpaces();
								sUid=readTrimmedLine();
							}

							// A local message matches when its stored header begins with the UID
							// followed by a newline. Flag 0x400 deletes it on the server and
							// locally, and 0x200 forces a full download. Flag 0x4000 asks for
							// headers only. Otherwise the message is known and is deleted on the
							// server unless 0x800 is set.
							if((uidLen=sUid.length())>0)
							{
								for(mailInfo=(MailMessage)firstItem;mailInfo!=null;mailInfo=(MailMessage)mailInfo.next)
									if(mailInfo.header.startsWith(sUid+'\n'))
										break;
								if(mailInfo!=null)
								{
									if((mailInfo.flags&0x400)!=0)
									{
										doDelete=true;
										deleteLocal=true;
										known=true;
									}
									else if((mailInfo.flags&0x200)!=0)
									{
										fetchFull=true;
										forceFull=true;
									}
									else if((mailInfo.flags&0x4000)!=0)
										headersOnly=true;
									else
									{
										known=true;
										if((mailInfo.flags&0x800)==0)
											doDelete=true;
									}
								}
							}
							int maxSize=acc.maxMessageSize;
							if(!known)
							{
								int needed,free,topLines,headerEnd,totalBytes,headLen,bodyLines;
								boolean atStart;
								boolean partial;
								Throwable error2;
								long fileId;
								// Ten percent is added as margin, so a 20000-byte message needs
								// 22000. Messages under wholeIfUnder are fetched whole, and those
								// over maxMessageSize are not unless forced. A whole fetch that
								// would not fit in a known amount of free space aborts the
								// account.
								needed=msgSize+msgSize/10;
								if(msgSize<=0)
									fetchFull=false;
								else if(needed<acc.wholeIfUnder)
									fetchFull=true;
								if(fetchFull&&needed>maxSize&&!forceFull)
									fetchFull=false;
								if(fetchFull&&(free=FileSystem.freeSpace())>=0&&free<needed)
									throw new IOException(MailMan.getText("co19"));
								topLines=0;
								partial=false;
								// Without a full fetch, TOP returns the headers plus topLines body
								// lines, or zero lines when neither option asks for body lines.
								if(!fetchFull&&(acc.fetchTopLines||headersOnly))
								{
									topLines=acc.topLines;
									partial=true;
								}
								sendLine(dataOut,fetchFull?("RETR "+msgNum):("TOP "+msgNum+" "+topLines));
								expectOk(dataIn);

								error2=null;
								// An existing local message keeps its file id, so the download is
								// written under the same file name.
								fileId=mailInfo==null?-1L:mailInfo.fileId;
								if(fileId==-1L)
									fileId=System.currentTimeMillis();
								tempFileName=FileSystem.getDirectoryPath()+fileId+".eml";
								tempFile=FileSystem.open(tempFileName,17);
								headerEnd=-1;
								totalBytes=0;
								headLen=0;
								bodyLines=0;
								atStart=true;
								try
								{
									// readLine can return a long line in parts. atStart is true
									// only when the previous part ended in LF, so the terminator
									// and dot checks apply only at real line starts.
									for(;;)
									{
										int savedNum=readLine(dataIn,dataBuf,0);
										if(atStart&&savedNum==3&&dataBuf[0]==46)
											break;
										if(atStart&&savedNum>3&&dataBuf[0]==46)
										{
											// a line starting with "." comes with one more
											System.arraycopy(dataBuf,1,dataBuf,0,--savedNum);
										}
										tempFile.write(dataBuf,0,savedNum);
										totalBytes+=savedNum;
										// headBuf keeps a copy of the first bytes for initFrom,
										// skipping any line that would not fit in its 4096 bytes.
										if(headLen+savedNum<headBuf.length)
										{
											System.arraycopy(dataBuf,0,headBuf,headLen,savedNum);
											headLen+=savedNum;
										}
										// The first empty line (only CR LF) ends the headers.
										// headerEnd is the byte offset after it, and bodyLines
										// counts lines from that line onward, the empty line
										// included.
										if(headerEnd==-1&&atStart&&savedNum<=2)
											headerEnd=totalBytes;
										if(headerEnd!=-1&&atStart)
											bodyLines++;
										atStart=dataBuf[savedNum-1]==10;
										// Each line's CR LF is left out of the byte progress.
										progress+=savedNum-2;
										updateProgress(false);
									}
								}
								catch(Throwable err)
								{
									// A broken full download that already has all of its headers
									// is kept as a partial message; the error is stored and thrown
									// only after saving.
									if(!fetchFull||headerEnd==-1)
										throw err;
									fetchFull=false;
									partial=true;
									error2=err;
								}
								tempFile.close();
								if(mailInfo==null)
									mailInfo=new MailMessage();
								if(headerEnd==-1)
									headerEnd=totalBytes;
								mailInfo.flags&=~0x2000;
								// If TOP returned fewer lines than asked for, the message ended
								// early and is already complete, e.g. 6 lines against 20.
								if(!fetchFull&&bodyLines>0&&topLines>0&&bodyLines<topLines)
								{
									partial=false;
									fetchFull=true;
								}
								// 0x800 marks a message that stays on the server; it is set when
								// only part was fetched or the account keeps mail.
								mailInfo.flags&=~0x800;
								if(!fetchFull||acc.keepOnServer)
									mailInfo.flags|=0x800;

								if(!mailInfo.initFrom(msgSize,sUid,fileId,totalBytes,headerEnd,fetchFull,partial,headBuf,headLen))
									throw new Exception("Can't save!");
								mailInfo.flags|=0x10;
								mailInfo.uid=System.currentTimeMillis();
								mailInfo.timestamp=timeStamp;
								// Once saved, the temp file belongs to the message, so its name is
								// dropped and the file is not deleted below; after a failed save
								// the file is removed.
								if(store!=null&&store.saveItem(mailInfo))
								{
									tempFileName=null;
									tempFile=null;
									fetched++;
									handledCount++;
									if(fetchFull&&!acc.keepOnServer)
										doDelete=true;
								}
								if(tempFile!=null)
									tempFile.close();
								tempFile=null;
								if(tempFileName!=null)
								{
									try
									{
										FileSystem.deleteFile(tempFileName);
									}
									catch(Throwable err)
									{}
								}
								tempFileName=null;

								if(error2!=null)
									throw error2;
							}
							if(doDelete)
							{
								sendLine(dataOut,"DELE "+msgNum);
								deleted++;
								expectOk(dataIn);
								if(deleteLocal)
									store.deleteItem(mailInfo,100);
							}
							// Progress is set to the start plus the listed size, so the gauge
							// advances by exactly that amount whether or not the message was
							// downloaded.
							progress=progressStart+msgSize;
							if(listAll)
								lineIds[msgNum]=null;
							if(cancelled)
								break;
						}
						closeConnections(conn,dataIn,dataOut);
						dataIn=null;
						dataOut=null;
						conn=null;
						log.append('\n');
						log.append(MailMan.getText("co20"));
						log.append(' ');
						log.append(fetched);
						log.append('/');
						log.append(totalCount);
						if(deleted>0)
						{
							log.append('\n');
							log.append(MailMan.getText("co21"));
							log.append(' ');
							log.append(deleted);
						}
					}
					else
					{
						log.append('\n');
						log.append(MailMan.getText("co18"));
					}
					// After a normal run, local messages of this account (matched by createdTime)
					// that are still flagged 0x400 are removed, and firstItem is reset to the
					// current list head.
					if(!polling&&timeStamp!=0L&&store!=null)
					{
						MailMessage next=(MailMessage)store.store.head;
						while(next!=null)
						{
							MailMessage msg=next;
							next=(MailMessage)next.next;
							if(msg.timestamp==timeStamp&&(msg.flags&0x400)!=0)
								store.deleteItem(msg,100);
						}
						firstItem=store.store.head;
					}
					acc=(AccountSettings)acc.next;
					if(acc!=null)
						log.append('\n');
				}
			}
			catch(Throwable err)
			{
				String message;
				error=true;
				message=err.getMessage();
				if(message==null||message.length()<=0)
					message="Error!";
				log.append('\n');
				log.append(statusText);
				log.append(':');
				log.append(message);
				failed=lastFailed=acc;
			}
			// A temp file left by a failed download is closed and removed.
			if(tempFile!=null)
				tempFile.close();
			if(tempFileName!=null)
			{
				try
				{
					FileSystem.deleteFile(tempFileName);
				}
				catch(Throwable err)
				{}
			}
			tempFile=null;
			tempFileName=null;
			// If accounts remain after the failed one, error is cleared for their pass and set
			// again from lastFailed afterwards.
			if(failed!=null&&(acc=(AccountSettings)failed.next)!=null)
			{
				log.append('\n');
				error=false;
			}
			}
			while(failed!=null&&acc!=null);
			if(lastFailed!=null)
				error=true;
			// Summary line: bytes received, then bytes sent.
			log.append('\n');
			log.append(MailMan.getText("co22"));
			log.append(":\n");
			log.append(bytesReceived);
			log.append('/');
			log.append(bytesSent);
			closeConnections(conn,dataIn,dataOut);
			dataIn=null;
			dataOut=null;
			conn=null;
			contacts=null;
			if(attachFile!=null)
				attachFile.close();
			// A non-polling run ends here. A polling round without error advances cycle, so later
			// rounds compare against the baseline.
			if(!polling)
				break;
			if(!error)
				++cycle;
			error=false;
			// With no changes, the gauge counts down intervalMinutes in one-second steps (15
			// minutes is 900 steps), and the next round starts unless cancelled.
			if(changedCount<=0)
			{
				int q;
				setStatus(MailMan.getText("co26"));
				q=intervalMinutes*60;
				progress=0;progressMax=q;
				updateProgress(true);
				try
				{
					while(q>0&&!(cancelled))
					{
						Thread.sleep(1*1000);
						updateProgress(false);
						q--;
						progress++;
					}
				}
				catch(Throwable err)
				{
				}
				if(!(cancelled))
					continue;
			}
			else
			{
				// With changes, the alert is replayed until cancelled: each time it waits while
				// bit 1 of the media state is set, then waits 30 seconds. It stops at once if no
				// media module could be loaded.
				setStatus(MailMan.getText("co25"));
				try
				{
					for(;;)
					{
						if(cancelled)
							break;
						playAlert(false,1);
						if(mediaCtl==null)
							break;
						while(!cancelled)
						{
							if((mediaCtl.getState()&1)==0)
								break;
							Thread.sleep(1000);
						}
						for(int q=30;!cancelled&&q>0;q--)
							Thread.sleep(1000);
					}
					if(mediaCtl!=null)
						mediaCtl.control(10);
				}
				catch(Throwable err)
				{
				}
			}
			// repeat is set when the poll command is pressed during a run, and it makes the loop
			// run once more as a normal fetch.
			cancelled=false;
			polling=false;
			if(!repeat)
				break;
		}
		// The error alert is used when any pass or account failed; otherwise handledCount chooses
		// between the success melody and the plain one.
		playAlert(error,handledCount);
		setStatus(log.toString());
	}

	/**
	 * Shows this form again and releases the worker that is waiting for the account editor.
	 */
	void showForm(int iPos)
	{
		display.setCurrent(this);
		setCommandListener(this);
		waitState=0;
	}

	/**
	 * Loads the media module on first use and keeps it in mediaCtl; without it nothing happens.
	 * The melody is chosen for an error, for handled mail, or for neither. A path from settings is
	 * opened as a file URL with backslashes turned into slashes, and a blank setting uses a
	 * bundled resource. Melody errors go to the log; vibration lasts the configured number of
	 * seconds (default 5), or none when that is 0 or less.
	 */
	void playAlert(boolean error,int mailCount)
	{
		String sMelody;
		int k;
		boolean bDefMelody;

		if(mediaCtl!=null||(mediaCtl=(MediaModule)MailMan.loadModule("mediactl",false))!=null)
		{
			if(SettingEntry.getInt("flashBacklight",0)==1)
				mediaCtl.flashBacklight(3000);
			bDefMelody=false;
			try
			{
				if(SettingEntry.getInt("melodyPlay",1)==1)
				{
					if(error)
					{
						sMelody=SettingEntry.getString("melodyPathErr","").trim();
						if(sMelody.length()<=0)
						{
							sMelody="/res/mailactionerr.mid";
							bDefMelody=true;
						}
					}
					else if(mailCount>0)
					{
						sMelody=SettingEntry.getString("melodyPathOK","").trim();
						if(sMelody.length()<=0)
						{
							sMelody="/res/mailactionok.mid";
							bDefMelody=true;
						}
					}
					else
					{
						sMelody=SettingEntry.getString("melodyPath","").trim();
						if(sMelody.length()<=0)
						{
							sMelody="/res/mailaction.mid";
							bDefMelody=true;
						}
					}
					if(!bDefMelody)
						mediaCtl.loadMelody("file://"+sMelody.replace('\\','/'),0);
					else
						mediaCtl.loadMelody(sMelody,1);
					mediaCtl.control(1);
				}
			}
			catch(Exception err)
			{
				log.append("\nMelody: ");
				log.append(err.getMessage());
			}
			try
			{
				k=SettingEntry.getInt("vibrate",5);
				if(k<=0)
					return;
				mediaCtl.vibrate(k*1000);
			}
			catch(Exception err)
			{
			}
		}
	}

	/**
	 * Skips spaces and returns the rest of the line without its last two bytes, the CR LF; used
	 * for UIDL values.
	 */
	String readTrimmedLine()
		throws IOException
	{
		while(linePos<lineLen)
		{
			if(lineBuf[linePos]!=32)
				break;
			linePos++;
		}
		return new String(lineBuf,linePos,lineLen-linePos-2);
	}

	/**
	 * Copies bytes into buffer from iPos until CR LF has been read or the buffer is full, and
	 * returns the count, line end included. Bytes come from readBuf. When readBuf is empty, up to
	 * 128 bytes that are already available are read, or a single byte when none are, so the call
	 * waits only when nothing has arrived.
	 */
	int readLine(DataInputStream dataIn,byte buffer[],int iPos)
		throws IOException
	{
		int iPos0;
		byte b;
		iPos0=iPos;
		int state;
		state=0;
		// a line longer than the buffer comes back in parts, all but the last without its line end
		while(true)
		{
			if(state==2||iPos>=buffer.length)
				break;
			if(bufPos<bufLen)
				b=readBuf[bufPos++];
			else
			{
				bufLen=dataIn.available();
				if(bufLen>readBuf.length)
					bufLen=readBuf.length;
				bufPos=0;
				// With nothing there yet the read waits for the server, and a closed connection
				// gives -1; Back closes the stream being read to end the wait.
				reading=dataIn;
				try
				{
					if(!cancelled)
						bufLen=dataIn.read(readBuf,0,bufLen>0?bufLen:1);
				}
				catch(IOException err)
				{
					if(!cancelled)
						throw err;
				}
				reading=null;
				if(cancelled)
					throw new IOException(MailMan.getText("e05"));
				// A result of -1 means the server closed the connection.
				if(bufLen<0)
					throw new IOException();
				continue;
			}
			bytesReceived++;
			if(b==13)
				state=1;
			else if(b==10)
				state++;
			else
				state=0;
			buffer[iPos++]=b;
		}
		return iPos-iPos0;
	}

	// mode 1: quoted-printable, mode 2: base64, otherwise raw bytes;
	// returns 2 when the text had to be encoded, -1 when it does not fit without a stream
	int encodeAndWrite(DataOutputStream dataOut,String str,int mode,boolean skipControls,byte data[],int dataLen,int iCharset)
		throws IOException
	{
		boolean pendingLf,isCr;
		String table;
		int utfBytes[];
		int outPos,result,bits,bitCount,extra,extraIdx,c,quad,maxLen;

		// Full lines are written to dataOut as they fill. Without dataOut, the output stays in
		// lineBuf with lineLen set to its length. maxLen caps a line at 512 bytes; up to three
		// escape bytes plus CR LF can land past it, which the 640-byte lineBuf holds.
		pendingLf=false;
		isCr=false;
		table=MailMan.charsetTable(iCharset);
		utfBytes=null;
		if(iCharset>=100)
			utfBytes=new int[4];
		outPos=0;
		result=1;
		bits=0;
		bitCount=0;
		extra=0;
		extraIdx=0;
		c=0;
		quad=4;
		maxLen=lineBuf.length;
		if(maxLen>512)
			maxLen=512;
		if(str!=null)
			dataLen=str.length();
		if(maxLen<10)
			throw new IOException("Error!");
		// The loop runs past the input while base64 bits remain, to emit the last partial group.
		for(int pos=0;pos<dataLen||bitCount>0;pos++)
		{
			if(pos<dataLen)
			{
				if(str!=null)
				{
					c=str.charAt(pos);
					if(skipControls&&c>=0&&c<32)
						continue;
					// a line starts after a line end and after the break forced at maxLen
					if(c==46&&mode==0&&(outPos==0||str.charAt(pos-1)==10))
						lineBuf[outPos++]=46;
					if(iCharset>=100)
					{
						// UTF-8: lead byte in c, continuation bytes in utfBytes
						c&=0xffff;
						extra=0;
						extraIdx=0;
						if(c<128)
							extra=0;
						else if(c<2048)
							extra=1;
						else if(c<65536)
							extra=2;
						switch(extra)
						{
							case 1:
								utfBytes[0]=0x80|c&0x3f;
								c=c>>6|0xc0;
								break;
							case 2:
								utfBytes[1]=0x80|c&0x3f;
								c=c>>6|0x800;
								utfBytes[0]=0x80|c&0x3f;
								c=c>>6|0xc0;
								break;
							default:
								break;
						}
					}
					else if(table!=null)
					{
						// A character found in the charset table maps to byte 128 plus its index;
						// any other character keeps its low byte.
						int idx=table.indexOf(c);
						if(idx>=0)
							c=128+idx;
					}
					c&=0xff;
					// A bare LF is emitted as CR and then LF through pendingLf. isCr keeps an LF
					// that already follows a CR from being doubled, so "a\nb" and "a\r\nb" both
					// become a CR LF b.
					if(c==10&&!isCr)
					{
						c=13;
						pendingLf=true;
					}
					isCr=c==13&&!pendingLf;
				}
				else
					c=data[pos]&0xff;
			}
			boolean readNext=true;
			while(true)
			{
				if(mode==1)
				{
					// Quoted-printable keeps ASCII except '.', space, '=' and '?'. Those, like
					// bytes above 127, become =XX in hex, and any escape sets result to 2.
					if(c<=127&&c!=46&&c!=32&&c!=61&&c!=63)
						lineBuf[outPos++]=(byte)c;
					else
					{
						result=2;
						lineBuf[outPos++]=61;
						lineBuf[outPos++]=(byte)"0123456789ABCDEF".charAt((c&0xf0)>>4);
						lineBuf[outPos++]=(byte)"0123456789ABCDEF".charAt(c&0xf);
					}
				}
				else if(mode==2)
				{
					result=2;
					// Each input byte adds 8 bits, and one 6-bit character is taken per inner
					// pass; readNext=false lets the inner loop take a second character without
					// adding a byte. quad counts the characters of the current group of four, so
					// quad '=' are added at the end: "M" gives TQ==.
					if(readNext&&pos<dataLen)
					{
						bits=bits<<8|c;
						bitCount+=8;
					}
					if(bitCount>0)
					{
						int v,ch;
						if(bitCount>6)
						{
							v=bits>>bitCount-6;
							bitCount-=6;
						}
						else
						{
							v=bitCount<6?bits<<6-bitCount:bits;
							bitCount=0;
						}
						ch=v&0x3f;
						// Maps 0 to 25 onto A to Z, 26 to 51 onto a to z, 52 to 61 onto 0 to 9,
						// and then 62 to '+' and 63 to '/'.
						if(ch<=25)
							ch+=65;
						else if(ch<=51)
							ch+=71;
						else if(ch<=61)
							ch-=4;
						else if(ch==62)
							ch=43;
						else if(ch==63)
							ch=47;
						lineBuf[outPos++]=(byte)ch;
						if(--quad<=0)
							quad=4;
					}
					if(pos>=dataLen&&bitCount==0&&quad<4)
					{
						for(int n=0;n<quad;n++)
							lineBuf[outPos++]=61;
						break;
					}
				}
				else
					lineBuf[outPos++]=(byte)c;
				// A full line gets CR LF, preceded by a soft-break '=' in quoted-printable, and is
				// written. Without a stream, -1 is returned instead.
				if(outPos>=maxLen)
				{
					if(dataOut==null)
						return -1;
					if(mode==1)
						lineBuf[outPos++]=61;
					lineBuf[outPos++]=13;
					lineBuf[outPos++]=10;
					writeBytes(lineBuf,outPos,dataOut);
					bytesSent+=outPos;
					outPos=0;
				}
				if(pendingLf)
				{
					c=10;
					pendingLf=false;
					continue;
				}
				if(bitCount>6)
				{
					readNext=false;
					continue;
				}
				if(extra<=0)
					break;
				extra--;
				c=utfBytes[extraIdx++];
			}
		}
		if(outPos>0&&dataOut!=null)
		{
			writeBytes(lineBuf,outPos,dataOut);
			bytesSent+=outPos;
			outPos=0;
		}
		lineLen=outPos;
		return result;
	}

	/**
	 * statusText keeps the text for the error log, and the screen refresh is forced.
	 */
	synchronized void setStatus(String str)
	{
		statusText=str;
		statusItem.setText(str);
		updateProgress(true);
	}

	/**
	 * Shows "n/total" followed by optional text, e.g. 3/10.
	 */
	synchronized void setItemStatus(int iItem,String str)
	{
		StringBuffer sB;
		sB=new StringBuffer();
		sB.append(iItem);
		sB.append('/');
		sB.append(totalCount);
		if(str.length()>0)
		{
			sB.append(' ');
			sB.append(str);
		}
		setStatus(sB.toString());
	}

	/**
	 * Shows 100 once progress reaches progressMax, and the percentage otherwise: 30 of 120 gives
	 * 25. Nothing changes while progressMax is 0 or less. The display is refreshed only when the
	 * value moved or a refresh is forced.
	 */
	synchronized void updateProgress(boolean bForceRefresh)
	{
		int iValue;
		iValue=100;
		if(progressMax>0)
		{
			if(progress<progressMax)
				iValue=(progress*100)/progressMax;
			if(gauge.getValue()!=iValue)
			{
				bForceRefresh=true;
				gauge.setValue(iValue);
			}
		}
		if(bForceRefresh)
			display.setCurrent(this);
		Thread.yield();
	}

	// Closes the stream a read is waiting on, so that the worker sees the cancel
	void stopReading()
	{
		// reading is copied first because the worker clears it once the read returns.
		DataInputStream in=reading;
		if(in!=null)
		{
			try
			{
				in.close();
			}
			catch(Throwable err)
			{
			}
		}
	}

	public void commandAction(Command cmd,Displayable displayable)
	{
		// A preview hook may consume the command before it is handled here.
		if(CalraRel.previewCommandAction(this,cmd,displayable))
			return;
		if(mediaCtl!=null)
			mediaCtl.control(10);
		switch(cmd.getPriority())
		{
			// Ignored when sending. While a run or polling is active, it cancels with repeat set,
			// so the worker ends polling and runs once more as a normal fetch. Otherwise it starts
			// a new polling thread with the emailWaiting interval, 15 minutes by default.
			case 5:
				if(sending)
					break;
				if(worker.isAlive()||polling)
				{
					cancelled=true;
					repeat=true;
					stopReading();
					break;
				}
				intervalMinutes=SettingEntry.getInt("emailWaiting",15);
				worker=new Thread(this);
				repeat=false;
				cancelled=false;
				polling=true;
				cycle=0;
				worker.start();
				break;
			// Back cancels a running worker and unblocks any pending read; once the worker has
			// finished, it returns to the finisher screen.
			case 1:
				cancelled=true;
				if(worker.isAlive())
				{
					stopReading();
					break;
				}
				finisher.show();
				break;
		}
	}
}
