/*
 * Builds the table of fixed-width packet layouts for the YNS schema classes, one layout per header
 * type. makeSchemaTable drives a single YNSSchemaMaker through the same sequence for every layout:
 * reset, set the header length and type, add each field with its width, data type and default,
 * then take the schema and store it under the type it reports. Most header types come in lower-
 * and upper-case pairs with related field lists, and cipherMode changes only the G layout. main
 * builds the table with cipherMode 0 and logs every schema.
 */
package priralio.mms.api;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.net.spec.YNSSchema;
import yoyozo.net.spec.YNSSchemaMaker;
import yoyozo.util.Util;

/**
 * Has only static members and keeps no state between calls, since each makeSchemaTable call builds
 * a fresh maker and a fresh table.
 */
public class LGUMMSPacketSchemaFactory {

    // Builds one schema per packet header type, keyed by that header type.
    public static Hashtable<String, YNSSchema> makeSchemaTable(int cipherMode) {

        // Hashtable keys must be distinct, so two blocks naming the same header type would leave
        // only the later schema; the 22 types used here are all different, giving 22 entries.
        Hashtable<String, YNSSchema> htSchema = new Hashtable<>();

        // One maker is shared by every block below, which is why each block begins with reset()
        // before setting its own header length and type.
        YNSSchemaMaker maker = new YNSSchemaMaker();

        YNSSchema schema;
        
        // Every protocol packet layout uses this header length of 11; only the mmsrcv and attach
        // record layouts at the end set it to 0.
        int header_len = 11;

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("I");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("J");
        // Code widths differ by layout: 5 here, 1 in b, B, f, F, h, H, i and j, and 4 in d, D, e
        // and E.
        maker.add(LGUMMSField.Code,        5, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("a");
        maker.add(LGUMMSField.SessionType, 1, "VARCHAR", "");
        maker.add(LGUMMSField.UserID, 20, "VARCHAR", "");
        // In the lower-case a layout the password field is 20 wide and typed BYTE; the A layout
        // below widens it to 32 and adds an AuthEncode flag ahead of BodyEncode.
        maker.add(LGUMMSField.UserPwd, 20, "BYTE", "");
        maker.add(LGUMMSField.BodyEncode, 1, "VARCHAR", "");
        maker.add(LGUMMSField.Version, 50, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("b");
        maker.add(LGUMMSField.Code,        1, "VARCHAR", "");
        // CryptKey is 32 wide with BYTE type here, while the B layout declares it as a 256-wide
        // VARCHAR.
        maker.add(LGUMMSField.CryptKey,    32,"BYTE", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("A");
        maker.add(LGUMMSField.SessionType, 1, "VARCHAR", "");
        maker.add(LGUMMSField.UserID, 20, "VARCHAR", "");
        maker.add(LGUMMSField.UserPwd, 32, "BYTE", "");
        maker.add(LGUMMSField.AuthEncode, 1, "VARCHAR", "");
        maker.add(LGUMMSField.BodyEncode, 1, "VARCHAR", "");
        maker.add(LGUMMSField.Version, 50, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("B");
        maker.add(LGUMMSField.Code,        1, "VARCHAR", "");
        maker.add(LGUMMSField.CryptKey,    256,"VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);
        
        
        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("c");
        maker.add(LGUMMSField.MsgSeq,      20,"VARCHAR", "");
        maker.add(LGUMMSField.MsgType,     1, "VARCHAR", "");
        maker.add(LGUMMSField.TextType,    1, "VARCHAR", "");
        maker.add(LGUMMSField.ContentsType,4,"VARCHAR", "");
        maker.add(LGUMMSField.SubUserID,   20,"VARCHAR", "");
        maker.add(LGUMMSField.SubmitReqReserved, 20,"VARCHAR", "");
        maker.add(LGUMMSField.Subject,     60,"VARCHAR", "");
        // The c layout carries the message text inline in a 2000-wide MsgData field, so its body
        // widths add up to 2146: 20+1+1+4+20+20+60+2000+16+4.
        maker.add(LGUMMSField.MsgData,     2000,"VARCHAR", "");
        maker.add(LGUMMSField.Callback,    16,"VARCHAR", "");
        maker.add(LGUMMSField.ListCount,   4, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("d");
        maker.add(LGUMMSField.MsgSeq,      20,"VARCHAR", "");
        maker.add(LGUMMSField.Code,        4, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("C");
        maker.add(LGUMMSField.MsgSeq,      20,"VARCHAR", "");
        maker.add(LGUMMSField.MsgType,     1, "VARCHAR", "");
        maker.add(LGUMMSField.TextType,    1, "VARCHAR", "");
        maker.add(LGUMMSField.ContentsType,4,"VARCHAR", "");
        maker.add(LGUMMSField.SubUserID,   20,"VARCHAR", "");
        maker.add(LGUMMSField.SubmitReqReserved,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Subject,     60,"VARCHAR", "");
        maker.add(LGUMMSField.Callback,    16,"VARCHAR", "");
        maker.add(LGUMMSField.Receiver,     16,"VARCHAR", "");
        maker.add(LGUMMSField.Sender,       16,"VARCHAR", "");
        // Instead of inline text and a list count, C ends with Receiver, Sender and a 4-wide
        // MsgDataLen, for a body width of 178: 20+1+1+4+20+20+60+16+16+16+4.
        maker.add(LGUMMSField.MsgDataLen,  4,"VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("D");
        maker.add(LGUMMSField.MsgSeq,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Code,     4, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        // e and E declare identical fields, MsgSeq through Telecom, 60 wide in all; f and F
        // likewise match each other.
        maker.headerType("e");
        maker.add(LGUMMSField.MsgSeq,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Phone,   16, "VARCHAR", "");
        maker.add(LGUMMSField.Code,   4,"VARCHAR", "");
        maker.add(LGUMMSField.DoneDate,   16, "VARCHAR", "");
        maker.add(LGUMMSField.Telecom,   4, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);
        
        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("f");
        maker.add(LGUMMSField.MsgSeq,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("E");
        maker.add(LGUMMSField.MsgSeq,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Phone,   16, "VARCHAR", "");
        maker.add(LGUMMSField.Code,   4, "VARCHAR", "");
        maker.add(LGUMMSField.DoneDate,   16, "VARCHAR", "");
        maker.add(LGUMMSField.Telecom,   4, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);
        
        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("F");
        maker.add(LGUMMSField.MsgSeq,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("g");
        // From g onward MsgSeq widens from 20 to 50, and Receiver, Sender and Callback are 20 wide
        // rather than the 16 used in C.
        maker.add(LGUMMSField.MsgSeq,   50,"VARCHAR", "");
        maker.add(LGUMMSField.Receiver,   20, "VARCHAR", "");
        maker.add(LGUMMSField.Sender,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Callback,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Subject,    60,"VARCHAR", "");
        maker.add(LGUMMSField.ContentsType,      4, "VARCHAR", "");
        maker.add(LGUMMSField.Telecom,      10, "VARCHAR", "");
        maker.add(LGUMMSField.DoneDate,      16, "VARCHAR", "");
        // With AttachCount the g body spans 202: 50+20+20+20+60+4+10+16+2.
        maker.add(LGUMMSField.AttachCount,      2, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("h");
        maker.add(LGUMMSField.MsgSeq,   50,"VARCHAR", "");
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("G");
        maker.add(LGUMMSField.MsgSeq,   50,"VARCHAR", "");
        maker.add(LGUMMSField.Receiver,   20, "VARCHAR", "");
        maker.add(LGUMMSField.Sender,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Callback,   20,"VARCHAR", "");
        maker.add(LGUMMSField.Subject,    60,"VARCHAR", "");
        maker.add(LGUMMSField.ContentsType,      4, "VARCHAR", "");
        maker.add(LGUMMSField.Telecom,      10, "VARCHAR", "");
        maker.add(LGUMMSField.DoneDate,      16, "VARCHAR", "");	
        // the attachment count is only part of this packet when cipherMode is 0
        if(cipherMode == 0)
        	maker.add(LGUMMSField.AttachCount,      2, "VARCHAR", "");
        // G therefore spans 202 when cipherMode is 0 and 200 for any other value, since
        // AttachCount is its only field that depends on it.
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("H");
        maker.add(LGUMMSField.MsgSeq,   50,"VARCHAR", "");
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("i");
        // i and j share the same single one-wide Code field and differ only in their header type.
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        maker.reset();
        maker.headerLen(header_len);
        maker.headerType("j");
        maker.add(LGUMMSField.Code,     1, "VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);

        // header-less record layouts
        maker.reset();
        maker.headerLen(0);
        maker.headerType("mmsrcv");
        // mmsrcv holds a receiver and a sender plus ten Replace fields, the first five 32 wide and
        // the last five 16 wide, for 272 in total: 16+16+5×32+5×16.
        maker.add(LGUMMSField.Receiver, 16, "VARCHAR", "");
        maker.add(LGUMMSField.Sender, 16,"VARCHAR", "");
        maker.add(LGUMMSField.Replace1, 32,"VARCHAR", "");
        maker.add(LGUMMSField.Replace2, 32,"VARCHAR", "");
        maker.add(LGUMMSField.Replace3, 32,"VARCHAR", "");
        maker.add(LGUMMSField.Replace4, 32,"VARCHAR", "");
        maker.add(LGUMMSField.Replace5, 32,"VARCHAR", "");
        maker.add(LGUMMSField.Replace6, 16,"VARCHAR", "");
        maker.add(LGUMMSField.Replace7, 16,"VARCHAR", "");
        maker.add(LGUMMSField.Replace8, 16,"VARCHAR", "");
        maker.add(LGUMMSField.Replace9, 16,"VARCHAR", "");
        maker.add(LGUMMSField.Replace10, 16,"VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);
        
        maker.reset();
        maker.headerLen(0);
        maker.headerType("attach");
        // Each attach record is 31 wide: a 1-wide AttachType, a 20-wide AttachName and a 10-wide
        // AttachSize.
        maker.add(LGUMMSField.AttachType, 1, "VARCHAR", "");
        maker.add(LGUMMSField.AttachName, 20,"VARCHAR", "");
        maker.add(LGUMMSField.AttachSize, 10,"VARCHAR", "");
        schema = maker.getYNSSchema();     htSchema.put(schema.headerType(), schema);
        
        // Callers look up a layout in the returned table by its header type string, such as "C" or
        // "attach".
        return htSchema;
    }

    public static void main(String[] args) {
        try {
            Hashtable<String, YNSSchema> ht_schema = new Hashtable<>();
            // Passing 0 means the logged G schema includes AttachCount.
            ht_schema = LGUMMSPacketSchemaFactory.makeSchemaTable(0);

            // Hashtable enumeration follows no set order, so schemas are logged in an order
            // unrelated to the order they were added.
            Enumeration<String> keys = ht_schema.keys();
            while (keys.hasMoreElements()) {
                Util.llog(ht_schema.get(keys.nextElement()));
            }

        } catch (Exception e) {
            // Any exception from building or logging ends the run after its stack trace is
            // printed.
            e.printStackTrace();
        }
    }

}
