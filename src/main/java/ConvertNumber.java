/*
 * Encodes a Lua number as the eight bytes of an IEEE 754 double, held in a table keyed 1 to 8 with
 * the least significant byte first. The sign is set aside, and math.frexp gives the mantissa and
 * exponent, which become a 52-bit fraction and a biased exponent. The env's get_byte then splits
 * off one base-256 digit at a time, and each carry feeds the next byte, so the exponent and sign
 * are packed onto the bits left after the six fraction bytes.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;

public class ConvertNumber extends OneArgFunction {
 static final LuaValue ZERO = valueOf(0);
 static final LuaValue ONE = valueOf(1);
 static final LuaValue MATH = valueOf("math");
 static final LuaValue FREXP = valueOf("frexp");
 static final LuaValue TWO = valueOf(2);
 static final LuaValue LDEXP = valueOf("ldexp");
 static final LuaValue HALF = valueOf(0.5);
 static final LuaValue MANTISSA_BITS = valueOf(53);
 static final LuaValue EXPONENT_BIAS = valueOf(1022);
 static final LuaValue EMPTY = valueOf("");
 static final LuaValue MANTISSA_BYTES = valueOf(6);
 static final LuaValue GET_BYTE = valueOf("get_byte");
 static final LuaValue LIB_STRING = valueOf("string");
 static final LuaValue BYTE = valueOf("byte");
 static final LuaValue EXPONENT_SHIFT = valueOf(16);
 static final LuaValue KEY_EXPONENT = valueOf(7);
 static final LuaValue SIGN_SHIFT = valueOf(128);
 static final LuaValue KEY_SIGN = valueOf(8);

 // splits a number into the eight bytes of a double: six mantissa bytes, then exponent and sign
 public final LuaValue call(LuaValue number) {
   LuaValue sign = ZERO;
   // A negative input records sign 1 and goes on with its absolute value, so frexp works on a
   // number that is not negative.
   if (number.lt_b(ZERO)) {
     sign = ONE;
     number = number.neg();
   }
   LuaValue frexpFn = env.get(MATH);
   frexpFn = frexpFn.get(FREXP);
   LuaValue operand = number;
   Varargs varargs = frexpFn.invoke(operand);
   frexpFn = varargs.arg1();
   LuaValue exponent = varargs.arg(2), scaled, ldexp;
   if (!number.eq_b(ZERO)) {
     // frexp's mantissa lies in [0.5, 1), so 2m-1 drops the implicit leading bit and leaves a
     // fraction in [0, 1), which ldexp(0.5, 53) = 2^52 scales to the 52 stored bits.
     scaled = frexpFn.mul(TWO);
     scaled = scaled.sub(ONE);
     ldexp = env.get(MATH);
     ldexp = ldexp.get(LDEXP);
     LuaValue half = HALF, bits = MANTISSA_BITS;
     ldexp = ldexp.call(half, bits);
     frexpFn = scaled.mul(ldexp);
     // frexp's exponent is one above the IEEE one, so adding 1022 gives the field with bias 1023;
     // for 1.0 frexp returns (0.5, 1), and this gives 1023.
     exponent = exponent.add(EXPONENT_BIAS);
   }
   else {
     // Zero has no normalised form, so fraction and exponent are both 0, which gives eight zero
     // bytes.
     scaled = ZERO;
     exponent = ZERO;
     frexpFn = scaled;
   }
   LuaValue bytes = tableOf(0, 0);
   LuaValue piece = EMPTY, rest = frexpFn, index = ONE, limit = MANTISSA_BYTES, step = ONE;
   index = index.sub(step);
   while (true) {
     LuaValue value = index.add(step); index = value; LuaValue key = value;
     // Runs for keys 1 to 6. Each pass stores the low byte of rest and keeps the carry, so after
     // six bytes rest holds the top four fraction bits.
     if (!value.testfor_b(limit, step)) break;
     LuaValue getByte = env.get(GET_BYTE);
     LuaValue rest2 = rest;
     Varargs fetched = getByte.invoke(rest2);
     getByte = fetched.arg1();
     rest2 = fetched.arg(2);
     piece = rest2;
     rest = getByte;
     getByte = env.get(LIB_STRING);
     getByte = getByte.get(BYTE);
     rest2 = piece;
     getByte = getByte.call(rest2);
     bytes.set(key, getByte);
   }
   LuaValue getByte = env.get(GET_BYTE);
   // Shifting the exponent left four bits and adding the leftover nibble fills byte 7; for 1.0,
   // 1023*16 = 16368 gives byte 240 and carry 63.
   LuaValue mix = exponent.mul(EXPONENT_SHIFT);
   mix = mix.add(rest);
   Varargs fetch1 = getByte.invoke(mix);
   getByte = fetch1.arg1();
   mix = fetch1.arg(2);
   piece = mix;
   rest = getByte;
   getByte = env.get(LIB_STRING);
   getByte = getByte.get(BYTE);
   mix = piece;
   getByte = getByte.call(mix);
   bytes.set(KEY_EXPONENT, getByte);
   getByte = env.get(GET_BYTE);
   // The sign goes into bit 7 of the last byte, above the exponent's remaining seven bits; for 1.0
   // this is 0*128 + 63 = 63.
   mix = sign.mul(SIGN_SHIFT);
   mix = mix.add(rest);
   Varargs fetch2 = getByte.invoke(mix);
   getByte = fetch2.arg1();
   mix = fetch2.arg(2);
   piece = mix;
   rest = getByte;
   getByte = env.get(LIB_STRING);
   getByte = getByte.get(BYTE);
   mix = piece;
   getByte = getByte.call(mix);
   bytes.set(KEY_SIGN, getByte);
   return bytes;
 }
}
