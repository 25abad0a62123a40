/*
 * Writes a length as SIZE_T bytes from gen_len, one write_byte call per byte. Bytes go in key
 * order 1 to SIZE_T when ENDIANNESS is 1, and otherwise in reverse.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteLen extends TwoArgFunction {
 static final LuaValue GEN_LEN = valueOf("gen_len");
 static final LuaValue CONFIG = valueOf("config");
 static final LuaValue ENDIANNESS = valueOf("ENDIANNESS");
 static final LuaValue ONE = valueOf(1);
 static final LuaValue SIZE_T = valueOf("SIZE_T");
 static final LuaValue WRITE_BYTE = valueOf("write_byte");
 static final LuaValue MINUS_ONE = valueOf(-1);

 public final LuaValue call(LuaValue writer, LuaValue number) {
   LuaValue bytes = env.get(GEN_LEN);
   LuaValue operand = number;
   bytes = bytes.call(operand);
   LuaValue endian = env.get(CONFIG);
   endian = endian.get(ENDIANNESS);
   LuaValue start, limit, step, i, fn, out, byteValue;
   // Any ENDIANNESS value other than 1 takes this descending branch.
   if (!endian.eq_b(ONE)) {
     // big-endian: write bytes from SIZE_T down to 1
     endian = env.get(CONFIG); endian = endian.get(SIZE_T);
     start = ONE;
     step = MINUS_ONE;
     // Subtracting the step of -1 starts the counter at SIZE_T+1, so the first add yields SIZE_T.
     endian = endian.sub(step);
     while (true) {
       LuaValue value = endian.add(step); endian = value; i = value;
       // With a negative step the loop goes on while the key is at least 1; for SIZE_T 4 the keys
       // are 4, 3, 2, 1.
       if (!value.testfor_b(start, step)) break;
       fn = env.get(WRITE_BYTE);
       out = writer;
       byteValue = bytes.get(i);
       fn.call(out, byteValue);
     }
   }
   else {
     // The ascending order writes key 1, the lowest digit from gen_len, first.
     endian = ONE; limit = env.get(CONFIG); limit = limit.get(SIZE_T); step = ONE;
     endian = endian.sub(step);
     while (true) {
       LuaValue value = endian.add(step); endian = value; i = value;
       if (!value.testfor_b(limit, step)) break;
       fn = env.get(WRITE_BYTE);
       out = writer;
       byteValue = bytes.get(i);
       fn.call(out, byteValue);
     }
   }
   return NONE;
 }
}
