/*
 * Turns each trace annotation into an RpcTraceRecord and logs it as one line. It flattens the span
 * fields, formats the timestamp, JSON-encodes any content, and derives status and error code from
 * the exception. The record's JSON is written through the log4j logger "dubboTraceLogger", between
 * a head and an end marker read from an environment variable or system property. The only state
 * shared across calls is the date formatter, which is used under a lock.
 */
package com.cyriro.zsmart.dubbo.filter;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyriro.zsmart.dubbo.model.Annotation;
import com.cyriro.zsmart.dubbo.model.Endpoint;
import com.cyriro.zsmart.dubbo.model.RpcSpan;
import com.cyriro.zsmart.dubbo.model.RpcTraceRecord;
import com.cyriro.zsmart.dubbo.model.ServiceId;
import com.cyriro.zsmart.dubbo.model.TraceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class FileTraceDataStoreStrategy implements TraceDataStoreStrategy{

	/**
	 * Where the lines end up depends entirely on the log4j configuration for this logger name.
	 */
	private static final Logger logger = Logger.getLogger("dubboTraceLogger"); 
	//文件存储路径
	public final static String TRACE_FILE_DUUMY_NAME = "trace-001.dtf";
	
    /**
     * One instance is shared by all threads, so format calls are serialized on it. The output uses
     * the JVM's default time zone and includes milliseconds.
     */
    private static final SimpleDateFormat     sdf      = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	public void storeAnnotation(Annotation anno)
	{
		Endpoint endPoint = anno.getEndPoint();
		RpcSpan span = anno.getSpan();
		
		String appName = span.getApplication();
		// The host string is whatever Endpoint.toString yields from the local IP and port that
		// TraceFilter captured.
		String host = endPoint.toString();
		String parentRpcId = span.getParentRpcId() == null?"":span.getParentRpcId();
		int pid = span.getPid();
		String rpcDetailType = anno.getName();
		String rpcId = span.getRpcId();
		Long rpcTime = anno.getTimestamp();
		String traceId = span.getTraceId();
		//span name需要由serviceid和spanname组合
		ServiceId serviceId = span.getServiceId();
		String spanName = span.getSpanName();
		// The record name joins the service key and the method name with the separator, so calls
		// to the same method on different services stay apart.
		String rpcName = serviceId.getServiceKey() + TraceConstants.RPC_NAME_SEPARATOR + spanName;
		
		RpcTraceRecord record = new RpcTraceRecord();
		record.setApplication(appName);
		record.setHost(host);
		record.setParentRpcId(parentRpcId);
		record.setPid(String.valueOf(pid));
		record.setRpcDetailType(rpcDetailType);
		record.setRpcId(rpcId);
		// SimpleDateFormat不是线程安全的
		synchronized(sdf){
			record.setRpcTime(sdf.format(new Date(rpcTime)));
		}
		record.setRpcType(TraceConstants.RPC_TYPE_DUBBO);
		record.setTraceId(traceId);
		record.setRpcName(rpcName);
		
		Object contentObject = anno.getContent();
		if(contentObject != null){
			//包大小
			String content = JSON.toJSONString(contentObject);
			// The package size is the byte length of the JSON text in the platform default
			// charset; e.g. arguments [1,2] encode as "[1,2]", giving "5".
			String packageSize = String.valueOf(content.getBytes().length);
			record.setContent(content);
			record.setPackageSize(packageSize);
		}
		
		Throwable e = anno.getException();
		if(e == null){
			record.setStatus(TraceConstants.RPC_RECORD_STATUS_OK);
		}else{
			record.setStatus(TraceConstants.RPC_RECORD_STATUS_EXCEPTION);
			// When the exception is an RpcException with a cause, the cause's class name becomes
			// the code. Its text replaces any content set above, so arguments or the return value
			// are not kept on failed records.
			if(e instanceof RpcException){
				//如果是rpc异常，则返回异常中嵌套的异常
				Throwable cause = e.getCause();
				if(cause != null){
					record.setCode(cause.getClass().getName());
					// StringUtils here is Dubbo's, which renders the throwable as text for the
					// content field.
					record.setContent(StringUtils.toString(cause));
				}else{
					//如果是RPC调用异常，则异常信息显示为RPCException
					record.setCode(RpcException.class.getName());
					record.setContent(StringUtils.toString(e));
				}
			}else{
				record.setCode(e.getClass().getName());
				record.setContent(StringUtils.toString(e));
			}
		}
		// The record is converted through fastjson to a JSONObject and then to a single JSON
		// string for the log line.
		JSONObject json = (JSONObject)JSONObject.toJSON(record);
		this.logRecord(json.toJSONString());
	}
	
	/**
	 * 将一行记录序列化到文件中
	 * @param record
	 */
	private void writeRecordToFile(String record)
	{
		// Appends the record as UTF-8 bytes to trace-001.dtf in the working directory, creating
		// the file if needed. Any IOException is wrapped in a RuntimeException.
		File file = new File(TRACE_FILE_DUUMY_NAME);
		FileOutputStream fos = null;
		try{
			if(!file.exists()){
				file.createNewFile();
			}
			fos = new FileOutputStream(file, true); // append
			fos.write(record.getBytes("UTF-8"));
			fos.flush();
		}catch(IOException e){
			throw new RuntimeException(e);
		}finally{
			if(fos != null){
				try{
					fos.close();
				}catch(IOException e){
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * 通过logger插件进行序列化
	 * @param record
	 */
	private void logRecord(String record)
	{
		// Each logged line is head + JSON + end + newline; the head and end are looked up again on
		// every record.
		logger.info(this.getLogHead() + record + this.getLogEnd() + "\n");
	}
	
	private static String getEnv(){
		// The environment variable takes precedence, and the system property of the same name is
		// consulted only when the variable is unset.
		String returnValue = System.getenv(TraceConstants.DUBBO_TRACE_ENV_NAME);
		if(returnValue == null)
		returnValue = System.getProperty(TraceConstants.DUBBO_TRACE_ENV_NAME);
		return returnValue;
	}
	private String getLogHead(){
		String config = getEnv();
		if(null == config){
			return TraceConstants.DEFAULT_LOG_OUTPUT_HEAD;
		}
		// The config value is "head,end", e.g. "<<,>>" gives head "<<" and end ">>". A value
		// without a comma, or "<<," (split drops the trailing empty part), has one element, so
		// both fall back to their defaults. Extra parts after the second are ignored.
		String[] logHeadArr = config.split(",");
		if(logHeadArr.length <= 1){
			return TraceConstants.DEFAULT_LOG_OUTPUT_HEAD;
		}
		return logHeadArr[0];
	}
	private String getLogEnd(){
		String config = getEnv();
		if(null == config){
			return TraceConstants.DEFAULT_LOG_OUTPUT_END;
		}
		String[] logEndArr = config.split(",");
		if(logEndArr.length <= 1){
			return TraceConstants.DEFAULT_LOG_OUTPUT_END;
		}
		return logEndArr[1];
	}
	
	private static String array2Str(Object[] objects){
		if(null == objects){
			return "";
		}
		String result = "";
		for(int i=0;i<=objects.length-2;i++){
			if(objects[i] instanceof Object[]){
				result = array2Str((Object[])objects[i]);
				continue;
			}
			result += objects[i].toString()+",";
		}
		if(objects[objects.length-1] instanceof Object[]){
			result = array2Str((Object[])objects[objects.length-1]);
		}else{
			result += objects[objects.length-1];
		}
		return result;
	}
}
