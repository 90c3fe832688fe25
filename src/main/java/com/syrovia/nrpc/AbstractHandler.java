/*
 * Base class for request handlers. It turns a REST request, a JSON-RPC request or a binary NRPC
 * payload into an INPUT object and passes it to the subclass's doExecute together with a
 * responser. The REST path builds INPUT from the JSON body and then overwrites fields from URI and
 * query values. The JSON path deserializes ARGUMENT into the class the request names, and the NRPC
 * path copies raw bytes or defers to unmarshalProtoBuf. Each execute variant checks responseSent
 * once doExecute ends, so the client gets a reply even when the handler sent none.
 */
package com.syrovia.nrpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.syrovia.nrpc.client.NRPCType;
import com.syrovia.nrpc.client.ResponseCode;
import com.syrovia.nrpc.client.dto.NullRequest;
import com.syrovia.nrpc.gson.GsonTools;
import com.syrovia.nrpc.util.ReflectionUtil;
import com.sun.istack.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * 모든 핸들러 클래스는 이 클래스를 상속받는다
 * @navassoc 1 - * AbstractHandlers
 */
public abstract class AbstractHandler<INPUT,OUTPUT> {
	
	//global unique transaction id
	final static AtomicLong transactionIDGenerator = new AtomicLong(0);
	/**
	 * Shared by every handler and request: the first id returned is 1 and each call adds one, so
	 * ids stay distinct for the life of the process unless the long wraps.
	 */
	final static long getTransactionID(){
		return transactionIDGenerator.incrementAndGet();
	}
	
	final static JsonParser m_jsonParser = new JsonParser();
    /**
     * Handlers log through the servers' own loggers, so REST failures appear under RESTServer and
     * RPC failures under JSONServer.
     */
    final static Logger restLogger = RESTServer.logger;
    final static Logger rpcLogger = JSONServer.logger;
    
    /**
     * 이 클래스를 상속하는 클래스는 protected 생성자를 만들어서 이클래스를 직접 생성하지 못하도록 막는다
     */
    protected AbstractHandler(){
        
    }

    /**
     * 이 핸들러 클라스는 핸들러를 등록하기 위해 AbstractHandles.registerRESTHandler() 이나 registerRPCHandler()를 호출해야 한다
     * @param o 이 메소드에서 registerRESTHandler()나 registerRPCHandler() 를 실행해야 한다.
     */
    protected abstract void registerHandler(AbstractHandlers o);
    
    /**
     * REST requst의 인자로 사용될 일반 primitive필드를 세팅한다
     * @param o
     * @param f
     * @param fieldType
     * @param value
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private void setPrimitiveValue(final Object o, final Field f, Class<?> fieldType,String value) 
        throws IllegalArgumentException, IllegalAccessException
    {
        // Each branch parses the text with the wrapper's parse method. A malformed number throws
        // NumberFormatException, a subclass of IllegalArgumentException, which setFieldValue
        // catches, so the field keeps its old value. Boolean.parseBoolean never throws: anything
        // but "true" in any case gives false. char and byte fields match no branch and stay unset.
        if(fieldType == boolean.class){
            f.setAccessible(true);
            f.set(o, Boolean.parseBoolean(value));
        }else if(fieldType == short.class){
            f.setAccessible(true);
            f.set(o, Short.parseShort(value));
        }else if(fieldType == int.class){
            f.setAccessible(true);
            f.set(o, Integer.parseInt(value));
        }else if(fieldType == long.class){
            f.setAccessible(true);
            f.set(o, Long.parseLong(value));
        }else if(fieldType == float.class){
            f.setAccessible(true);
            f.set(o, Float.parseFloat(value));
        }else if(fieldType == double.class){
            f.setAccessible(true);
            f.set(o, Double.parseDouble(value));
        }
    }
    /**
     * REST request의 instance의 field를 uri 변수를 이용해서 세팅한다.
     * @param o
     * @param f
     * @param value
     */
    private void setFieldValue(final Object o, final Field f, final String value){
        // Values come from URI segments and query strings, so every conversion starts from text. A
        // failed conversion is printed, and the field keeps whatever the JSON body or the
        // constructor gave it.
        try {
            Class<?> fieldType = f.getType();
            if(fieldType.isPrimitive()){
                setPrimitiveValue(o, f, fieldType, value);
            }else{
                if(fieldType == String.class){
                    f.setAccessible(true);
                    f.set(o, value); 
                }else if(fieldType == Boolean.class){
                    f.setAccessible(true);
                    f.set(o, Boolean.valueOf(value));
                }else if(fieldType.isArray()){
                    // 배열 필드는 세팅하지 않는다
                }else if(fieldType.isEnum()){
                    // Enum.valueOf needs the exact constant name, so "RED" matches but "red" does
                    // not. An unknown name throws IllegalArgumentException, which is caught below,
                    // so valueOf never hands back null here.
                    f.setAccessible(true);
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Enum<?> enumValue = Enum.valueOf((Class<Enum>)fieldType, value);
                    if(enumValue != null){
                        f.set(o, enumValue); 
                    }
                }
                
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * generic INPUT의 Clsss를 가져온다
     * @return
     */
    protected Class<?> getRESTRequestClass(){
        // Uses the first type argument that ReflectionUtil reports for this instance, which is
        // INPUT. An empty result returns null without logging, and a type that cannot be resolved
        // to a Class is logged and also gives null.
        Type[] typeArr = ReflectionUtil.getParameterizedTypes(this);
        if(typeArr.length <= 0)
            return null;
        try{
            final Class<?> returnedClass = ReflectionUtil.getClass(typeArr[0]);
            if(returnedClass != null){
                return returnedClass;
                
            }
        }catch(ClassNotFoundException c){
            
        }
        restLogger.error("Can't recognize request-object! {}<{},?>\n", getClass().getName(), typeArr[0]);
        return null;
    }
    /**
     * Resolved once, while the AbstractHandler part of the object is built and before any subclass
     * field initializer or constructor body runs, so an override of getRESTRequestClass cannot
     * rely on subclass fields. When this is null, unmarshalRESTRequest logs and returns null, and
     * unmarshalJSONRequest skips its type check.
     */
    final Class<?> classOfINPUT = getRESTRequestClass();
    /**
     * 생성자나 static한 객체로 생성할 필요는 없다. 존재하는지 하는지만 판단하면된다. 
     * 그럼 여러 Connection끼리는 동일한 핸들러의 instance를 사용하는것이다
     *  여기함수가 예외를 던지면 RPC에러로 간주되어 RPC응답코드로 클라이언트에게 전달된다
     */
    protected INPUT createRequestClass(){
        return null;
    }
    
    @SuppressWarnings("unchecked")
    protected INPUT unmarshalRESTRequest(final HttpMethod method,final String uriPath,final Map<String, String> uriParams,final Map<String, List<String>> queryParams,final String httpContent) throws Exception 
    {
        // NullRequest marks a handler that takes no input: doExecute then receives null whatever
        // the request carries.
        if(classOfINPUT == NullRequest.class)
            return null;
        if(classOfINPUT == null){
            restLogger.error("The class {} must implement the inherited method AbstractHandler.getRESTRequestClass()", getClass().getName());
            return null;
        }
        INPUT input = null;
        // The body is parsed first. A syntax error propagates to execute, which answers
        // INVALID_ARGUMENT.
        try{
            if(httpContent != null)
                input = GsonTools.fromJson(httpContent, classOfINPUT);
            
        }
        catch(com.google.gson.JsonSyntaxException e){
            throw e;
        }
        // Path and query values are applied on top of the body, so they win on a conflict: with
        // body {"id":1} and route value id=7, the field ends as 7. With no body and no parameters,
        // null is returned.
        if(uriParams.size() != 0 || queryParams.size() != 0){
            if(input == null){
                try{
                    // With no body, an empty instance is needed. The public no-argument
                    // constructor is tried first and Gson on "{}" is the fallback. If both fail,
                    // the request yields null input.
                    input = (INPUT) classOfINPUT.newInstance();
                    Constructor<?> ct=classOfINPUT.getConstructor();
                    input = (INPUT) ct.newInstance();
                }catch(Exception e){
                } 
                if(input == null){
                    try{
                        input = GsonTools.fromJson("{}", classOfINPUT);
                    }catch(com.google.gson.JsonSyntaxException e){
                    }                    
                    if(input == null){
                        return null;
                    }
                }
            }
            final Class<?> c = input.getClass();
            // Only fields declared on the runtime class itself are filled, not inherited ones. A
            // route value wins over a query parameter of the same name, and a parameter repeated
            // as in ?tag=a&tag=b is ignored.
            for(final Field f : c.getDeclaredFields()){
                final String name = f.getName();
                String value = uriParams.get(name);
                if(value != null){
                    setFieldValue(input, f, value);
                    continue;
                }
                final List<String> values = queryParams.get(name);
                if(values != null && values.size() == 1){
                    setFieldValue(input, f, values.get(0));
                    continue;
                }
            }            
        }
        return input;
    }   
    
    /**
     * 이 함수는 ByteBuf를 Reference count를 증가시키지 않는다. 나갈때 동일하게 유지시켜야 한다
     * @param req
     * @throws Exception
     */
    void execute(final ChannelHandlerContext ctx,final HttpRequest httpRequest,final RESTRequest req) throws Exception{
        
        // Each callback sets responseSent before sending, so the finally block below can tell
        // whether the handler answered. Result code 0 is rejected and sent as FAIL.
        final AbstractResponser<OUTPUT> responser = new AbstractResponser<OUTPUT>(ctx,NRPCType.JSON,req.transactionID){
            
            @Override
            public void onResponse(OUTPUT output)
            {
                responseSent = true;
                RESTServerHandler.sendResponse(ctx, httpRequest, req,ResponseCode.OK.code(), null,output);
            }
            
            @Override
            public void onFailure(int result,String resultReason){
                responseSent = true;
                if(result == 0){
                    restLogger.error("Invalid error code : " + result +"->" + resultReason);
                    RESTServerHandler.sendResponse(ctx, httpRequest, req,ResponseCode.FAIL.code(),resultReason);
                }else{
                    RESTServerHandler.sendResponse(ctx, httpRequest, req,result, resultReason);
                }
            }
        };
        INPUT inputObject = null;
        // An unmarshalling failure is answered here and returns before the second try, so the
        // finally check below never runs for it.
        try {
            inputObject = unmarshalRESTRequest(req.method,req.uriPath,req.uriParams,req.queryParams,req.httpContent);
        } catch (Throwable e) {
            e.printStackTrace();
            responser.onFailure(ResponseCode.INVALID_ARGUMENT);
            restLogger.error("REST-RPC API[Unmarshalling Fail] : {},{},{},{}",req.uriPath,req.uriParams,req.queryParams,req.httpContent);
            return;
        }
        try{
            // responseSent is checked as soon as doExecute returns or throws, and a handler that
            // has not replied by then gets INTERNAL_SERVER_ERROR sent for it. When doExecute
            // throws, onFailure(Throwable) replies with the stack trace as reason, so the finally
            // check then finds the flag already set.
            doExecute(inputObject, responser);
        }catch(Throwable e){
            e.printStackTrace();
            responser.onFailure(e);
            restLogger.error("REST-RPC API[Handler Fail] : {},{},{},{}",req.uriPath,req.uriParams,req.queryParams,req.httpContent);
            return;
        }
        finally{
            if(responser.responseSent == false){
                responser.onFailure(ResponseCode.INTERNAL_SERVER_ERROR.code(), "Handler didn't call response()");
                restLogger.error("REST-RPC API[Handler didn't call response()] : {},{},{},{}",req.uriPath,req.uriParams,req.queryParams,req.httpContent);
            }
        }
    }
    
        
    /**
     * className names the concrete argument class, which is loaded through this library's class
     * loader without running its static initializers. It must be INPUT's class or a subtype,
     * otherwise ClassNotFoundException is thrown and execute answers INVALID_ARGUMENT. When
     * classOfINPUT is null, any loadable class is accepted.
     */
    protected INPUT unmarshalJSONRequest(final String className,final JsonElement argument) throws ClassNotFoundException{
        
        final Class<?> argumentClass = Class.forName(className, false, AbstractHandler.class.getClassLoader());
        if(classOfINPUT != null && !classOfINPUT.isAssignableFrom(argumentClass)){
            throw new ClassNotFoundException(className);
        }
        return GsonTools.fromJson(argument, argumentClass);        
    }
    
    /**
     * 이 함수는 ByteBuf를 Reference count를 증가/감소 시키지 않는다. 나갈때 동일하게 유지시켜야 한다
     * @param req
     * @throws Exception
     */
    void execute(final ChannelHandlerContext ctx,final JSONRequest req) throws Exception{
        
        // Carries the client's requestID so the reply can be matched to its call. As on the REST
        // path, a result of 0 is logged and replaced with FAIL.
        final AbstractResponser<OUTPUT> responser = new AbstractResponser<OUTPUT>(ctx,NRPCType.JSON,req.requestID,req.transactionID){
            
            @Override
            public void onResponse(OUTPUT output)
            {
                responseSent = true;
                JSONServerHandler.sendResponse(ctx, req,ResponseCode.OK.code(), null,output);
            }
            
            @Override
            public void onFailure(int result,String resultReason){
                responseSent = true;
                if(result == 0){
                    rpcLogger.error("Invalid error code : " + result +"->" + resultReason);
                    JSONServerHandler.sendResponse(ctx, req, ResponseCode.FAIL.code(),resultReason);
                }else{
                    JSONServerHandler.sendResponse(ctx, req, result, resultReason);
                }
                
            }
            
        };
        INPUT inputObject = null;
        try {
            // The ARGUMENT_TYPE named in the request, not classOfINPUT, decides what class Gson
            // builds, so a client can send a subtype of INPUT.
            inputObject = unmarshalJSONRequest(req.getArgumentType(),req.getArgument());
        } catch (Throwable e) {
            e.printStackTrace();
            responser.onFailure(ResponseCode.INVALID_ARGUMENT);
            rpcLogger.error("RPC API[Unmarshalling Fail] :" + req.getArgumentType()+","+req.getArgument());
            return;
        }
        try{
            doExecute(inputObject, responser);
        }catch(Throwable e){
            e.printStackTrace();
            responser.onFailure(e);
            rpcLogger.error("RPC API[Handler Fail] : {}, {}", req.getArgumentType(), req.getArgument());
            return;
        }
        finally{
            if(responser.responseSent == false){
                responser.onFailure(ResponseCode.INTERNAL_SERVER_ERROR.code(), "Handler didn't call response()");
                rpcLogger.error("RPC API[Handler didn't call response()] : {}, {}", req.getArgumentType(), req.getArgument());
            }
        }
    }
    @SuppressWarnings("unchecked")
    final INPUT unmarshalNRPCRequest(final NRPCType dataType,final ByteBuf in) throws Exception 
    {
        // Reads relative to readerIndex and never moves it, so the buffer's indices and reference
        // count stay as the caller left them. An empty buffer gives null input.
        final int length = in.readableBytes();
        if(length == 0)
            return null;
        if(dataType == NRPCType.PROTOBUF){
            // A heap buffer's array is handed over without copying, with the offset moved by the
            // slice start and the reader index. For example, arrayOffset 16, readerIndex 4 and 10
            // readable bytes decode array positions 20 to 29. A buffer with no accessible array is
            // copied first.
            if(in.hasArray()){
                return unmarshalProtoBuf(in.array(), in.arrayOffset() + in.readerIndex(), length);
            }else{
                final byte[] array = new byte[length];
                in.getBytes(in.readerIndex(), array,0, length);
                return unmarshalProtoBuf(array, 0, length);
            }
        }else if(dataType == NRPCType.BYTE_ARRAY){
            // The copy is cast unchecked to INPUT, so a handler that takes BYTE_ARRAY must declare
            // INPUT as byte[]. Any other data type yields null.
            final byte[] array = new byte[length];
            in.getBytes(in.readerIndex(), array,0, length);
            return (INPUT)array;
        }
        return null;
    }   
    /*
     * protobuf를 지원하려면 이 함수를 오버라이드해야 한다. 
     */
    protected INPUT unmarshalProtoBuf(byte[] message,int offset,int length) throws Exception{
        // Handlers that accept PROTOBUF override this. AbstractMethodError is an Error, so it
        // propagates out of unmarshalNRPCRequest unchanged.
        throw new AbstractMethodError(ResponseCode.NOT_IMPLEMENTED.reason()+": unmaralProtoBuf(...)");
    }    
    /**
     * Unlike the REST and JSON paths, exceptions are rethrown to the caller rather than answered
     * here. The finally block still sends INTERNAL_SERVER_ERROR first when responseSent is
     * false.
     */
    protected void execute(final ChannelHandlerContext ctx,final String service,final long requestID,final long transactionID,final NRPCType dataType,final INPUT argument) throws Throwable{
        // NRPCResponser replies in dataType for this requestID. The argument arrives already
        // unmarshalled, so this path has no INVALID_ARGUMENT step.
        NRPCResponser<OUTPUT> responser = new NRPCResponser<OUTPUT>(ctx,requestID,transactionID,dataType);
        try{
            doExecute(argument, responser);
        }catch(Throwable e){
            e.printStackTrace();
            throw e;
        }
        finally{
            if(responser.responseSent == false){
                responser.onFailure(ResponseCode.INTERNAL_SERVER_ERROR.code(), "Handler didn't call response()");
            }
        }
    }
    /**
     * 실제 실행을 위한 함수이다. 
     * 여기에서는 지연처리를 위해 responser객체를 가지고 있어도 된다.
     * RPC인자는 JSON타입으로 요청하다면, GsonTools를 이용해서 파싱이 가능하다
     * @throws Throwable java.lang.Exception을 상속받지 않은 예외 모두를 의미한다. 여기 예외가 발생하면 RPC응답코드로 클라이언트에게 결과가 전달된다
     */
    protected abstract void doExecute(@Nullable INPUT input,final AbstractResponser<OUTPUT> responser);
}
