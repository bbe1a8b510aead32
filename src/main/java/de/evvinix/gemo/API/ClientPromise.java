/*
 * Holds the result of one request. The constructor registers the promise under its id in the
 * shared pending map, and the reader thread later calls success, where the PromiseRunner decodes
 * the payload, or fail. Callers either poll with await or set callbacks. A promise counts as
 * finished once a reply came or its deadline passed, and a timed-out promise reports failure with
 * a null result.
 */
package de.evvinix.gemo.API;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ClientPromise<T> {

	private volatile T result;

	private volatile boolean finished=false;
	
	private volatile boolean succeded=false;
	
	private long timeOutOnMillis;
	
	private Runnable onSucceded;
	
	private Runnable onFailed;

	private long fetch_interval;
	
	private PromiseRunner<T> runner;
	
	
	/**
	 * Already finished and failed, with a null result; used when no request is sent.
	 */
	public ClientPromise(){
		finished=true;
		succeded=false;
	}
	
	
	/**
	 * The deadline is fixed here: a 10000 ms timeout created at time t expires at t+10000. The
	 * unchecked cast lets one map hold promises of every result type.
	 */
	public ClientPromise(int id,PromiseRunner<T> runner,int timeOutMillis,int fetch_interval,HashMap<Integer, ClientPromise<Object>> open){
		timeOutOnMillis=System.currentTimeMillis()+timeOutMillis;
		this.fetch_interval=fetch_interval;
		this.runner=runner;
		
		synchronized (open) {
			open.put(id, (ClientPromise<Object>) this);
		}
	}

	public void fail(){
		synchronized(this){
			finished=true;
			succeded=false;
			if(onFailed!=null){
				onFailed.run();
			}
		}
	}
	
	/**
	 * Decoding runs outside the lock, and any exception from the runner, such as
	 * BufferUnderflowException on a short reply, marks the promise failed instead of reaching the
	 * reader thread.
	 */
	public void success(byte[] data){
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		try {
			result=runner.run(buffer);
			succeded=true;
		} catch (Exception e) {
			e.printStackTrace();
			succeded=false;
		}

		synchronized(this){
			finished=true;
			if(succeded && onSucceded!=null){
				onSucceded.run();
			}else if(!succeded && onFailed!=null){
				onFailed.run();
			}
		}

	}
	
	public boolean isTimedout(){
		return timeOutOnMillis<System.currentTimeMillis();
	}
	
	public T get() {
		return result;
	}
	
	public boolean isFinished(){
		return finished || isTimedout();
	}
	
	public boolean hasSucceded(){
		return succeded && isFinished();
	}
	
	public boolean hasFailed(){
		return !succeded && isFinished();
	}
	
	/**
	 * If the result is already in, the callback runs at once on the calling thread, otherwise
	 * later on the reader thread; the lock lets only one of the two run it.
	 */
	public void setOnSucceded(Runnable event) {
		synchronized(this){
			onSucceded=event;
			if(hasSucceded()){
				event.run();
			}
		}
	}
	
	public void setOnFailed(Runnable event) {
		synchronized(this){
			onFailed=event;
			if(hasFailed()){
				event.run();
			}
		}
	}
	
	public T await(){
		return await(Integer.MAX_VALUE);
	}
	
	/**
	 * Elapsed time is counted by adding fetch_interval per sleep, so timeOutMillis 20 with
	 * interval 5 allows four sleeps. Returns null on timeout, interruption or failure.
	 */
	public T await(int timeOutMillis){
		int millis=0;
		T res=null;
		while(millis<timeOutMillis){
			if(isFinished()){
				res=get();
				break;
			}
			
			try {
				Thread.sleep(fetch_interval);
			} catch (InterruptedException e) {
				return res;
			}
			millis+=fetch_interval;
		}
		return res;
	}
	
}
