import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class GetOpMode extends OneArgFunction {
 static final LuaValue OPMODE = valueOf("opmode");
 static final LuaValue IABC = valueOf("iABC");
 static final LuaValue IABX = valueOf("iABx");
 static final LuaValue IASBX = valueOf("iAsBx");
 static final LuaValue LOADK = valueOf("LOADK");
 static final LuaValue GETGLOBAL = valueOf("GETGLOBAL");
 static final LuaValue SETGLOBAL = valueOf("SETGLOBAL");
 static final LuaValue CLOSURE = valueOf("CLOSURE");
 static final LuaValue JMP = valueOf("JMP");
 static final LuaValue FORLOOP = valueOf("FORLOOP");
 static final LuaValue FORPREP = valueOf("FORPREP");

 /**
  * Returns the opmode of an upper-case operator as in the Lua 5.1 instruction set: iABx for
  * LOADK, GETGLOBAL, SETGLOBAL and CLOSURE, iAsBx for JMP, FORLOOP and FORPREP, else iABC.
  */
 public final LuaValue call(LuaValue op) {
   LuaValue opmode = env.get(OPMODE);
   if (op.eq_b(LOADK) || op.eq_b(GETGLOBAL) || op.eq_b(SETGLOBAL) || op.eq_b(CLOSURE)) {
     return opmode.get(IABX);
   }
   if (op.eq_b(JMP) || op.eq_b(FORLOOP) || op.eq_b(FORPREP)) {
     return opmode.get(IASBX);
   }
   return opmode.get(IABC);
 }
}
