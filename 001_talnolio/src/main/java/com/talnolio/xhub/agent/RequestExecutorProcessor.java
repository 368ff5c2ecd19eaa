/*
 * Patches the AWS client's inner request executor by appending code to five methods. Each attempt
 * has its own try block, so an absent method or failed compile only skips that patch. The snippets
 * read the request key header and call DynamoDBExceptionBinder. They bind a returned exception to
 * a query and drop the map entry after either afterResponse or afterError. They also record a
 * CreateTableRequest together with the caught exception, and call the binder's mock-request hook
 * after lastReset.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBExceptionBinder;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBHeader;

public class RequestExecutorProcessor extends JavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException
  {
    // bind exceptions to IOQuery if done with using that
    try {
      // Here the header name comes from RequestHeader.getValue(). $_ is handleErrorResponse's
      // return value, which is bound to the query stored under the request key.
      cc.getDeclaredMethod("handleErrorResponse").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
              "if (requestKey != null) {  " +
              DynamoDBExceptionBinder.class.getName() + ".bindExceptionToQuery(requestKey.toString(), $_);" +
              "}"
      );
    } catch (Exception e) {/* the method may be absent in this client version */}

    // clear the map if no exception has happened
    try {
      cc.getDeclaredMethod("afterResponse").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
              "if (requestKey != null) {  " +
              DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());" +
              "}"
      );
    } catch (Exception e){ }

    // ...after error has happened
    try {
      // afterError gets the same cleanup as afterResponse, so the entry is dropped after success
      // and after error, provided the method returns normally.
      cc.getDeclaredMethod("afterError").insertAfter(
          "Object requestKey = request.getHeaders().get(\"" + DynamoDBHeader.RequestHeader.getValue() + "\");" +
              "if (requestKey != null) {  " +
              DynamoDBExceptionBinder.class.getName() + ".invalidateMapEntry(requestKey.toString());" +
              "}"
      );
    } catch (Exception e){}

    // puts the data of a CreateTableRequest combined with the exception to the map
    try {
      // In captureExceptionMetrics the exception is the first parameter, $1, and the HTTP method
      // name is read from $2. The other request details come from the name request. The class test
      // passes when the original request's class is CreateTableRequest or a supertype of it.
      cc.getDeclaredMethod("captureExceptionMetrics").insertAfter(
          "if (request.getOriginalRequest().getClass().isAssignableFrom(com.amazonaws.services.dynamodbv2.model.CreateTableRequest.class)) {  " +
              DynamoDBExceptionBinder.class.getName() + ".createQueryMapEntry($2.getHttpMethod().name(), request.getEndpoint(), request.getResourcePath()," +
              " request.getHeaders(), request.getOriginalRequest().toString(), $1);" +
              "}"
      );
    } catch (Exception e){ }

    /* let the binder handle mock requests */
    try {
      // No header or request check here: the hook runs after every normal return of lastReset.
      cc.getDeclaredMethod("lastReset").insertAfter(DynamoDBExceptionBinder.class.getName() + ".handleMockRequests();");
    } catch (Exception e){}
  }


}
