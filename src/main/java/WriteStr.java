/*
 * Writes a string token as a Lua 5.1 chunk string: a length, then its bytes, then a zero byte. A
 * token that opens and closes with a quote character is cut down to its inner text and passed
 * through fix_str. Any other token is written as it is. The length given to write_len counts the
 * trailing zero, so ab in quotes gives 3, followed by its two character codes and 0.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;

public class WriteStr extends TwoArgFunction {
 static final LuaValue STRING = valueOf("string");
 static final LuaValue BYTE = valueOf("byte");
 static final LuaValue ONE = valueOf(1);
 static final LuaValue QUOTE_DOUBLE = valueOf(34);
 static final LuaValue QUOTE_SINGLE = valueOf(39);
 static final LuaValue LEN = valueOf("len");
 static final LuaValue SUB = valueOf("sub");
 static final LuaValue TWO = valueOf(2);
 static final LuaValue FIX_STR = valueOf("fix_str");
 static final LuaValue WRITE_LEN = valueOf("write_len");
 static final LuaValue WRITE_BYTE = valueOf("write_byte");
 static final LuaValue ZERO = valueOf(0);

 public final LuaValue call(LuaValue out, LuaValue token) {
   LuaValue first = env.get(STRING);
   first = first.get(BYTE);
   LuaValue str = token, one = ONE;
   first = first.call(str, one);
   LuaValue endArg, position;
   Varargs varargs;
   // strip surrounding quotes and unescape the contents
   quoted: {
     // Code 34 is the double quote and 39 the single quote; either one at the start lets the check
     // go on to the last character.
     if (!first.eq_b(QUOTE_DOUBLE)) {
       first = env.get(STRING);
       first = first.get(BYTE);
       str = token; one = ONE;
       first = first.call(str, one);
       if (!first.eq_b(QUOTE_SINGLE)) break quoted;
     }
     first = env.get(STRING);
     first = first.get(BYTE);
     str = token;
     LuaValue lenFn = env.get(STRING);
     lenFn = lenFn.get(LEN);
     endArg = token;
     varargs = lenFn.invoke(endArg);
     // string.byte at the string's length reads its last character. Each end is tested on its own,
     // so a token that opens with one kind of quote and closes with the other is also stripped.
     first = first.invoke(varargsOf(new LuaValue[]{ str }, varargs)).arg1();
     if (!first.eq_b(QUOTE_DOUBLE)) {
       first = env.get(STRING);
       first = first.get(BYTE);
       str = token;
       lenFn = env.get(STRING);
       lenFn = lenFn.get(LEN);
       endArg = token;
       varargs = lenFn.invoke(endArg);
       first = first.invoke(varargsOf(new LuaValue[]{ str }, varargs)).arg1();
       if (!first.eq_b(QUOTE_SINGLE)) break quoted;
     }
     first = env.get(STRING);
     first = first.get(SUB);
     str = token;
     LuaValue two = TWO;
     endArg = env.get(STRING); endArg = endArg.get(LEN); position = token; endArg = endArg.call(position); endArg = endArg.sub(ONE);
     // string.sub from 2 to length - 1 drops both quote characters, and a token made of a single
     // quote gives an empty string.
     first = first.call(str, two, endArg);
     token = first;
     first = env.get(FIX_STR);
     str = token;
     first = first.call(str);
     token = first;
   }
   first = env.get(STRING);
   first = first.get(LEN);
   str = token;
   first = first.call(str);
   LuaValue writeLen = env.get(WRITE_LEN);
   // The length written is one more than the character count so that it takes in the zero
   // terminator; an empty token writes 1 and then only the zero byte.
   LuaValue target = out, plusOne = first.add(ONE);
   writeLen.call(target, plusOne);
   LuaValue endian, limit, step, fn, bfn, tok, idx;
   // A Lua 5.1 chunk keeps a string's characters in order in both byte orders; only the length
   // in front, which write_len writes, follows ENDIANNESS.
   endian = ONE; limit = first; step = ONE; endian = endian.sub(step);
   while (true) {
     LuaValue value1 = endian.add(step); endian = value1; position = value1;
     // The zero byte follows the last character and is written when the bound test fails.
     if (!value1.testfor_b(limit, step)) {
       fn = env.get(WRITE_BYTE);
       target = out;
       LuaValue zero = ZERO;
       fn.call(target, zero);
       break;
     }
     fn = env.get(WRITE_BYTE);
     target = out;
     bfn = env.get(STRING);
     bfn = bfn.get(BYTE);
     tok = token; idx = position;
     varargs = bfn.invoke(tok, idx);
     fn.invoke(varargsOf(new LuaValue[]{ target }, varargs));
   }
   return NONE;
 }
}
