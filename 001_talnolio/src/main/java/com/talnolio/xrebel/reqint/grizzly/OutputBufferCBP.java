/*
 * Lets an injection manager rewrite everything written to a Grizzly output buffer. The class gains
 * a manager field, a memory-manager field, setters for both, and the RebelOutputStream interface.
 * The single-char and single-byte writes move to renamed copies and are routed through the
 * manager. The array, String and Buffer writes get code inserted at their start that swaps the
 * arguments for the manager's output. While no manager is set, every changed method behaves as
 * before.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.util.NoConflict;

public class OutputBufferCBP extends JavassistClassBytecodeProcessor {

  /**
   * The fields and setters come first because every inserted body refers to them by name. In the
   * three array-style write overloads, the manager's result replaces the whole argument: the data
   * becomes the result, the offset 0 and the length its full length. For example, a 10-char slice
   * replaced by a 25-char string writes all 25 chars.
   */
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage(RebelOutputStream.class.getPackage().getName());
    pool.importPackage(InjectionManager.class.getPackage().getName());
    pool.importPackage("org.glassfish.grizzly.memory");

    // The field stays null until __xr__setInjectionManager is called, and every inserted write
    // path checks it before doing anything.
    cc.addField(CtField.make(
            "private InjectionManager __xr__injectionManager = null;", cc
    ));
    // Setting the manager also assigns true to the class's IS_BLOCKING field, which the processed
    // class must declare.
    cc.addMethod(CtMethod.make(
            "public void __xr__setInjectionManager(InjectionManager injection) { " +
                    " IS_BLOCKING = true;" +
                    " __xr__injectionManager = injection;" +
                    "}", cc
    ));
    // The class itself supplies __xr__setInjectionManager, which ResponseCBP calls after casting
    // the buffer to RebelOutputStream.
    cc.addInterface(pool.get(RebelOutputStream.class.getName()));

    // writeBuffer uses this memory manager to wrap replaced bytes into a new Buffer. It stays null
    // until __xr__setMemoryManager runs.
    cc.addField(CtField.make(
            "private WrapperAware __xr__mm = null;", cc
    ));
    // ResponseCBP adds an empty __xr__setMemoryManager stub to this class. The stub is removed
    // here when present so the real setter can be added without clashing; the empty catch covers
    // the case where no stub exists.
    try {
      cc.removeMethod(
              cc.getDeclaredMethod(
                      "__xr__setMemoryManager",
                      new CtClass[] {
                              pool.get("org.glassfish.grizzly.memory.WrapperAware")
                      }
              )
      );
    } catch (NotFoundException e) {
    }
    // writeBuffer copies the remaining bytes out and restores the position. If the manager returns
    // new bytes, it disposes of the original buffer and wraps the result through this manager.
    cc.addMethod(CtMethod.make(
            "public void __xr__setMemoryManager(WrapperAware mm) { " +
                    " __xr__mm = mm;" +
                    "}", cc
    ));
    
    {
      // writeChar(int)
        CtMethod method = cc.getDeclaredMethod(
                "writeChar",
                    pool.get(new String[] {
                            "int"
                    })
            );
            // The original writeChar body moves to a copy. The new body asks the manager for
            // replacement chars and writes a non-null result one char at a time through the copy.
            // For example, a 3-char result runs the copy three times, and the input char is not
            // written.
            CtMethod m2 = NoConflict.copyMethod(method);
            // A null result falls through to writing the input char unchanged.
            String body = "{"+
                    "if (__xr__injectionManager != null) {" + 
                      "char[] b = __xr__injectionManager.writeChar($1);" + 
                      "if (b != null) {" +
                        "for (int i = 0; i < b.length; i++) {" + 
                          m2.getName() + "(b[i]);" + 
                        "}" + 
                        "return;" + 
                       "}" + 
                    "}" +
                    " " + m2.getName() + "($$);" + 
              "}";
            // The loop calls the copy rather than writeChar, so replacement chars are never passed
            // back to the manager.
            method.setBody(body);
          }

        {
          // writeByte is handled the same way through the manager's write(int) overload, which
          // returns bytes.
          CtMethod method = cc.getDeclaredMethod(
                  "writeByte",
                  pool.get(new String[] {
                          "int"
                  })
          );

          CtMethod m2 = NoConflict.copyMethod(method);

          // A null array leaves the byte unchanged. An empty array runs the loop zero times and
          // returns, so the byte is dropped.
          String body = "{"+
                  "if (__xr__injectionManager != null) {" +
                    "byte[] b = __xr__injectionManager.write($1);" +
                    "if (b != null) {" +
                      "for (int i = 0; i < b.length; i++) {" +
                        m2.getName() + "(b[i]);" +
                      "}" +
                      "return;" +
                     "}" +
                  "}" +
                  " " + m2.getName() + "($$);" +
           "}";
          // The replaced body calls the copy, not writeByte itself, so rewritten bytes do not
          // re-enter the manager.
          method.setBody(body);
        }

        // BEGIN write(String, int, int)

        cc.getDeclaredMethod(
            "write",
                pool.get(new String[] {
                        String.class.getName(),
                        "int",
                        "int"
                })
              ).insertBefore(
                  "{ " +
                      "if (__xr__injectionManager != null) { " +
                          "String newOutput = " +
                              "__xr__injectionManager.write($$);" +
                          "if (newOutput != null) { " +
                              "$1 = newOutput; " +
                              "$2 = 0; " +
                              "$3 = newOutput.length(); " +
                           "} " +
                       "}" +
                  "}");

        // END write(String, int, int)

        // BEGIN write(byte[], int, int)

        cc.getDeclaredMethod(
            "write",
                pool.get(new String[] {
                        byte[].class.getName(),
                        "int",
                        "int"
                })
              ).insertBefore(
            		  "{ " +
            		      "if (__xr__injectionManager != null) { " +
            		          "byte[] newOutput = " +
            		          		"__xr__injectionManager.write($$);" +
                            "if (newOutput != null) { " +
            		            "$1 = newOutput; " +
            		            "$2 = 0; " +
            		            "$3 = newOutput.length; " +
            		         "} " +
            		      "}" +
            		  "}");

        // END write(byte[], int, int)

        // BEGIN write(char[], int, int)

        cc.getDeclaredMethod(
            "write",
                pool.get(new String[] {
                        char[].class.getName(),
                        "int",
                        "int"
                })
              ).insertBefore(
                  "{ " +
                      "if (__xr__injectionManager != null) { " +
                          "char[] newOutput = " +
                              "__xr__injectionManager.write($$);" +
                          "if (newOutput != null) { " +
                              "$1 = newOutput; " +
                              "$2 = 0; " +
                              "$3 = newOutput.length; " +
                           "} " +
                       "}" +
                  "}");

        // END write(char[], int, int)

        // BEGIN writeBuffer(Buffer)
  
        cc.getDeclaredMethod(
          "writeBuffer",
              new CtClass[] {
                  pool.get("org.glassfish.grizzly.Buffer")
              }
            ).insertBefore(
                "{ " +
                "if (__xr__injectionManager != null) { " +
                    "int pos = $1.position(); " +
                    "byte[] data = new byte[$1.remaining()]; " +
                    "$1.get(data); " +
                    "$1.position(pos); " +
                    "byte[] newData = " +
                        "__xr__injectionManager.write(data);" +
                    "if (newData != null) { " +
                        "$1.dispose(); " +
                        "$1 = __xr__mm.wrap(newData); " +
                    "} " +
                 "}" +
            "}");

        // END writeBuffer(Buffer)
  }
  
}
