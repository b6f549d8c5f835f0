/*
 * Round-trips params through the library's own writer and reader without a server. A reply is
 * assembled from hand-written header bytes followed by the output of streamParamsToDataStream,
 * then read in two steps: MoResponse.readFromStream takes the header, and parseParamsFromStream
 * takes the params from the same stream. Hand-built byte arrays check the error codes the reader
 * raises for truncated or malformed input. handleD2sStreaming is checked on small streams, and
 * JmoObjectLookup is probed for how it gates by version. setUp resets client state and clears
 * DataEncryption's password before each test.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MO wire format: params written by the library's writer are read back by its reply reader
 * (MoResponse, MoDataInputStream, MoParam, MoRecordset); the reader's error codes; the JMO call
 * lookup by server version. Robolectric because param writing and reading log through MocaLog.
 */
@RunWith(RobolectricTestRunner.class)
public class MoWireTest
{
    // A reply command whose params are all new to the caller (MoObject.parseStream creates them).
    private static final int REPLY_COMMAND = 135;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetClientState();
        DataEncryption.setPassword(null);
    }

    @Test
    public void replyKeepsEveryParamTypeTheWriterSends() throws Exception
    {
        MoParamList oList = new MoParamList();
        // "str" is the one param marked PT_RETURN, so the reader's getReturnParam must give it
        // back.
        MoParam oStr = param(oList, "str");
        oStr.setString("Gr\u00fc\u00dfe \u20ac");
        oStr.setPassType(MoParameterPassTypes.PT_RETURN);
        // An empty string is written next to "undef", so the reader must keep an empty value apart
        // from no value.
        param(oList, "empty").setString("");
        param(oList, "bool").setBoolean(true);
        // No value is set, so it must come back as DT_EMPTY with a null object.
        param(oList, "undef");
        param(oList, "byte").setByte((byte) -5);
        param(oList, "short").setShort((short) -1234);
        param(oList, "int").setInt(-123456789);
        // 0xFFFFFFF0 is above the int range; it must come back as the same positive long, not as a
        // negative int.
        param(oList, "uint").setUnsignedInt(0xFFFFFFF0L);
        Calendar oDate = Calendar.getInstance();
        // clear() zeroes every field, so the date holds only the values set here and the
        // millisecond comparison is exact.
        oDate.clear();
        oDate.set(2023, Calendar.DECEMBER, 31, 23, 59, 58);
        oDate.set(Calendar.MILLISECOND, 123);
        param(oList, "date").setDateTime(oDate);
        // The bytes 0xFF and 0x80 are negative as Java bytes and 0x7F is the largest positive
        // byte, so sign handling at both edges is covered.
        byte[] abBin = { 0, (byte) 0xFF, 0x7F, (byte) 0x80 };
        param(oList, "bin").setByteArray(abBin);
        MoRecordset oRs = new MoRecordset();
        oRs.createField("name", MoRecordset.FT_STRING);
        oRs.createField("qty", MoRecordset.FT_INT);
        MoRow oRow = oRs.newRow();
        oRow.setString(0, "\u00e4pple");
        oRow.setInt(1, 5);
        oRs.addRow(oRow);
        // Row 2 sets only qty, which leaves name null; row 3 sets only an empty name, which leaves
        // qty null. The reader must tell null from empty cell by cell.
        oRow = oRs.newRow();
        oRow.setInt(1, -7);
        oRs.addRow(oRow);
        oRow = oRs.newRow();
        oRow.setString(0, "");
        oRs.addRow(oRow);
        param(oList, "rs").setDataSet(oRs);

        // The reply as the server sends it: the 13-byte header, class and method names, then params.
        ByteArrayOutputStream osReply = new ByteArrayOutputStream();
        // Header and names go to the same buffer that streamParamsToDataStream appends to later,
        // so the result is one continuous reply.
        MoDataOutputStream oOut = new MoDataOutputStream(osReply, (byte) 0, false);
        oOut.writeByte(12);                     // protocol version
        oOut.writeByte(0);                      // header flags
        oOut.writeUnsignedShort(18 + 2 * 7);    // header size
        oOut.writeUnsignedShort(REPLY_COMMAND);
        oOut.writeUnsignedShort(0);             // object life timeout
        oOut.writeUnsignedShort(0xffff);        // char encoding
        // count(false) is 11 here, one for each param added above, which readFromStream must
        // report as getParamCount.
        oOut.writeByte(oList.count(false));
        // These are the lengths of "Obj" and "Meth", which are written next.
        oOut.writeByte(3);
        oOut.writeByte(4);
        oOut.writeString("Obj");
        oOut.writeString("Meth");
        new MoObject(null).streamParamsToDataStream(osReply, oList, MoObject.MoStreamDirection.sdRequestStream);

        ByteArrayInputStream isReply = new ByteArrayInputStream(osReply.toByteArray());
        // MoResponse consumes only the header and names, so isReply is left at the first param for
        // parseParamsFromStream.
        MoResponse oResponse = new MoResponse(null, null, new MoDataInputStream(isReply, (byte) 0, false));
        oResponse.readFromStream();
        assertEquals(REPLY_COMMAND, oResponse.getCommand());
        assertEquals(11, oResponse.getParamCount());
        MoObject oReader = new MoObject(null);
        // The param count and the command come from the parsed header, not from the constants.
        oReader.parseParamsFromStream(isReply, oResponse.getParamCount(), oResponse.getCommand());
        // If the reader mis-handles a length, bytes are left unread and this check fails.
        assertEquals("the reader consumed exactly what was written", 0, isReply.available());

        MoParamList oRead = oReader.getParamsList();
        assertEquals("Gr\u00fc\u00dfe \u20ac", oRead.getReturnParam().getString());
        assertEquals("", oRead.get("empty").getString());
        assertTrue(oRead.get("bool").getBoolean());
        assertEquals(MoDataTypes.DT_EMPTY, oRead.get("undef").getDataType());
        assertNull(oRead.get("undef").getObject());
        assertEquals(-5, oRead.get("byte").getByte());
        assertEquals(-1234, oRead.get("short").getShort());
        assertEquals(-123456789, oRead.get("int").getInt());
        assertEquals(0xFFFFFFF0L, oRead.get("uint").getUnsignedInt());
        assertEquals(oDate.getTimeInMillis(), oRead.get("date").getDateTime().getTimeInMillis());
        assertTrue(Arrays.equals(abBin, oRead.get("bin").getBinary().getBytes()));

        // The recordset must keep its field names, types, row order and per-cell nulls.
        MoRecordset oRsRead = oRead.get("rs").getDataSet();
        assertEquals(2, oRsRead.getFieldCount());
        assertEquals("name", oRsRead.getFieldName(0));
        assertEquals(MoRecordset.FT_STRING, oRsRead.getFieldType(0));
        assertEquals(MoRecordset.FT_INT, oRsRead.getFieldType(1));
        assertEquals(3, oRsRead.getRowCount());
        assertEquals("\u00e4pple", oRsRead.getRow(0).getString(0));
        assertEquals(5, oRsRead.getRow(0).getInt(1));
        assertTrue(oRsRead.getRow(1).isNull(0));
        assertEquals(-7, oRsRead.getRow(1).getInt(1));
        assertEquals("", oRsRead.getRow(2).getString(0));
        assertTrue(oRsRead.getRow(2).isNull(1));
    }

    @Test
    public void badRepliesFailWithTheirCodes() throws Exception
    {
        // Short stream: a binary param that lost its last byte.
        MoParamList oList = new MoParamList();
        // A 4-byte binary is written, then the last byte is cut off, so the stream ends inside the
        // value and the reader fails with 7007.
        param(oList, "bin").setByteArray(new byte[] { 1, 2, 3, 4 });
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new MoObject(null).streamParamsToDataStream(os, oList, MoObject.MoStreamDirection.sdRequestStream);
        byte[] abShort = Arrays.copyOf(os.toByteArray(), os.size() - 1);
        assertCode(7007, () -> parse(abShort));

        // Unknown data type 99, by value, named "p".
        assertCode(7005, () -> parse(new byte[] { 99, 1, 1, 'p', 0 }));

        // A recordset field of unknown type 3 holding a value.
        assertCode(7035, () -> parse(new byte[] {
            11, 1, 1, 'p', 0,       // param header: recordset, by value, named "p"
            0, 1,                   // one field
            1, 'x', 0, 3, 0, 0, 0, 0, // name "x", type 3, size 0
            0, 0, 0, 1,             // one row
            '~', 0, 0, 0, 0, 1,     // row marker, no nulls, a 4-byte value
            '$' }));

        // A row marker that is neither '~' nor '$'.
        assertCode(7045, () -> parse(new byte[] { 11, 1, 1, 'p', 0, 0, 1, 1, 'x', 0, MoRecordset.FT_INT, 0, 0, 0, 0, 0, 0, 0, 0, '#' }));
    }

    @Test
    public void everySmallD2sStreamGoesInline() throws Exception
    {
        MoParamList oList = new MoParamList();
        // Two D2S stream params of 2 bytes and 1 byte.
        param(oList, "first").setObject(MoDataTypes.DT_D2S_STREAM_BINARY, new MoBinary(new ByteArrayInputStream(new byte[] { 1, 2 })));
        param(oList, "second").setObject(MoDataTypes.DT_D2S_STREAM_BINARY, new MoBinary(new ByteArrayInputStream(new byte[] { 3 })));
        MoObject oObject = new MoObject(null);
        // The list object itself is handed over, so the changes handleD2sStreaming makes are
        // visible through oList.
        oObject.setParamsListForTest(oList);
        MoRequestOptions oOptions = new MoRequestOptions();
        oOptions.setCommand(135);

        // Both params must become inline DT_BINARY, not only the first, and the second keeps its
        // single byte.
        oObject.handleD2sStreaming(oOptions);
        assertEquals(MoDataTypes.DT_BINARY, oList.get("first").getDataType());
        assertEquals(MoDataTypes.DT_BINARY, oList.get("second").getDataType());
        assertTrue(Arrays.equals(new byte[] { 3 }, oList.get("second").getBinary().getBytes()));
    }

    @Test
    public void jmoCallIsMappedOnlyFromItsServerVersion()
    {
        JmoObjectLookup oLookup = JmoObjectLookup.getInstance();
        String sObject = "MONET:DeviceManagement.dll:DeviceManagement";
        // A supported version maps the call to a method name and a "jmo:" class.
        assertArrayEquals(new String[] { "register", "jmo:com.sybase.sup.jmo.services.Registration" },
                oLookup.getJmoEquivalentMethod("AddDeviceRegistration", sObject, "2.2.0.0"));
        // A version with fewer parts, "2.2", still matches.
        assertNotNull(oLookup.getJmoEquivalentMethod("AddDeviceRegistration", sObject, "2.2"));
        // "10.0" matches, although comparing the strings would sort "10" before "2".
        assertNotNull("parts compare as numbers", oLookup.getJmoEquivalentMethod("AddDeviceRegistration", sObject, "10.0"));
        // Just below the mapped version, nothing is mapped.
        assertNull(oLookup.getJmoEquivalentMethod("AddDeviceRegistration", sObject, "2.1.9.9"));
        assertNull("an unreadable version maps nothing", oLookup.getJmoEquivalentMethod("AddDeviceRegistration", sObject, "x.y"));
        // A method that has no entry maps nothing, whatever the version.
        assertNull(oLookup.getJmoEquivalentMethod("Other", sObject, "9.9.9.9"));
    }

    /**
     * The param is added before the caller sets its value, so later setters change the object the
     * list holds.
     */
    private static MoParam param(MoParamList oList, String sName) throws MoParamException
    {
        MoParam oParam = new MoParam();
        oParam.setName(sName);
        oList.addParam(oParam);
        return oParam;
    }

    private static void parse(byte[] abReply) throws Exception
    {
        // The bytes are parsed as exactly one param with REPLY_COMMAND and no header, which is why
        // the error cases build param bytes only.
        new MoObject(null).parseParamsFromStream(new ByteArrayInputStream(abReply), 1, REPLY_COMMAND);
    }

    private static void assertCode(int iCode, ThrowingRunnable oCall)
    {
        // Only the MoException's error code is compared.
        assertEquals(iCode, assertThrows(MoException.class, oCall).getErrorCode());
    }
}
