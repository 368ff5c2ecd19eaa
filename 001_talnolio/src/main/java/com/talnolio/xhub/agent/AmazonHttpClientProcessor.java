/*
 * Patches the AWS HTTP client class by appending code to three of its methods. Each patch sits in
 * its own try block, so a method that is absent or a snippet that fails to compile only skips that
 * patch. The added code reads a request key header and passes it to DynamoDBExceptionBinder, which
 * holds the map shared with RequestExecutorProcessor's snippets. Depending on the method, the
 * binder gets the returned exception, a removal request for the entry, or a CreateTableRequest's
 * details.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBExceptionBinder;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBHeader;

public class AmazonHttpClientProcessor extends JavassistClassBytecodeProcessor
{
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException
  {
    // bind exceptions to IOQuery if done with using that
    try {
      // insertAfter code runs only when the method returns normally, and $_ is that method's
      // return value. The snippet uses a name, request, that must resolve inside
      // handleErrorResponse, or the compile fails and the patch is skipped. The header name is
      // built into the source text by string concatenation.
      cc.getDeclaredMethod("handleErrorResponse").insertAfter(
        "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader + "\");" +
          "if (requestKey != null) {  " +
          DynamoDBExceptionBinder.class.getName() + ".bindExceptionToQuery(requestKey.toString(), $_);" +
          "}"
      );
    } catch (Exception e)  { /* the method may be absent in this client version */  }

    // clear the map if no exception has happened
    try {
      // After a normal response, the entry under the request key is dropped so the map does not
      // keep requests that finished without error.
      cc.getDeclaredMethod("afterResponse").insertAfter(
        "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader + "\");" +
          "if (requestKey != null) {  " +
          DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());" +
          "}"
      );
    } catch (Exception e) {}

    // puts the data of a CreateTableRequest combined with the output to the map
    try {
      // $2 is lastReset's second parameter and $_ its result. The check passes when the original
      // request's class is CreateTableRequest or a supertype of it; only then is the table data
      // recorded.
      cc.getDeclaredMethod("lastReset").insertAfter(
        "if ($2.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {  " +
          "String tableName = ((com.amazonaws.services.dynamodbv2.model.CreateTableRequest)($2.getOriginalRequest())).getTableName();  " +
          DynamoDBExceptionBinder.class.getName() + ".createQueryMapEntry($2.getHttpMethod().name(), $2.getEndpoint(), $2.getResourcePath()," +
          " $2.getHeaders(), $2.getOriginalRequest().toString(), $_);" +
          "}"
      );
    } catch (Exception e) {}
  }
}
