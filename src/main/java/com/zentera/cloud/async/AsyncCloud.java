/*
 * Wraps a synchronous cloud so that starting machines runs on a background thread while callers
 * wait at most 10 seconds. One wrapper per cloud name is kept in a static map and reused only
 * while a start is pending. The pending start is held in futureStartAMInstances. Each status,
 * listing and terminate call first waits up to 10 seconds for it, clears it once done, then
 * delegates to internalCloud. A start that failed surfaces as CloudException in the next of those
 * calls, while a new start logs the failure and tries again.
 */
package com.zentera.cloud.async;

import com.zentera.aws.core.CloudException;
import com.zentera.cloud.CloudFactory;
import com.zentera.cloud.CloudInterface;
import com.zentera.cloud.CloudOption;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncCloud implements CloudInterface {
	
	/**
	 * Keyed by cloud name; an entry is replaced whenever its wrapper has no pending start.
	 */
	private static Map<String, AsyncCloud> cloudsMap = new HashMap<String, AsyncCloud>();
	
	private CloudInterface internalCloud;
	/**
	 * Non-null from submission until a caller sees the start complete or fail; currentlyRunning
	 * and every waiting method read it.
	 */
	private Future<Integer> futureStartAMInstances;
	private static Logger log = Logger.getLogger(AsyncCloud.class.getName());
	
	/**
	 * This constructor leaves internalCloud null, which the null checks in each method reject with
	 * IllegalStateException.
	 */
	private AsyncCloud(){
		
	}
	private AsyncCloud(CloudInterface localCloud){
		this.internalCloud = localCloud;
	}
	
	public boolean currentlyRunning() {
		return this.futureStartAMInstances != null;
	}

	public static CloudInterface asyncCloudFor(String cloudsDataXmlPath, String cloudName) {
		AsyncCloud existingCloud = cloudsMap.get(cloudName);
		// A pending wrapper is reused so its running start stays tracked. Otherwise a new inner
		// cloud is built with forceSynchronous true, which yields a concrete cloud rather than
		// another AsyncCloud.
		if (existingCloud != null && existingCloud.currentlyRunning()) {
			return existingCloud;
		}
		else {
			existingCloud = new AsyncCloud(CloudFactory.getCloud(cloudsDataXmlPath, cloudName, true));
			cloudsMap.put(cloudName, existingCloud);
			return existingCloud;
		}
	}

	@Override
	public int startAMInstances(final int num) {	
		return startAMInstances(num, null);
	}
	@Override
	public int startAMInstances(final int num,final String executionId) {	
		log.entering("AsyncCloud", "startAMInstances", new Object[]{num,executionId});
		
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		
		// A previous start must finish within 10 seconds before another is submitted. On timeout
		// or interrupt this throws and keeps the future, so the earlier start stays tracked. If
		// that start failed, the failure is logged and cleared, and this call starts again.
		if (this.futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10, TimeUnit.SECONDS);
				futureStartAMInstances = null;
			}
			catch (InterruptedException e) {
				log.log(Level.FINE,"Interrupted while starting machines", e);
				throw new CloudException("Error starting cloud machines. Previous start command still running. " + e.getLocalizedMessage(),e);
			}
			catch (TimeoutException e) {
				log.info("Staring machines - no results yet, it will continue asynchronousely");
				throw new CloudException("Error starting cloud machines. Previous start command still running. " + e.getLocalizedMessage(),e);
			}
			catch (ExecutionException e) {
				log.log(Level.WARNING,"Previous start machines ended with error! Will try now again.",e);
				futureStartAMInstances = null;
			}
		}
		// A new single-thread executor per call, so each start gets its own thread; it ends with the start.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		futureStartAMInstances = executor.submit(new Callable<Integer>(){
           public Integer call() throws Exception {
            		return internalCloud.startAMInstances(num, executionId);
            }});
		// shutdown does not cancel the submitted task; it lets the task finish and the thread end
		// afterwards.
		executor.shutdown();

		try {
			// If the inner start returns within 10 seconds its count is returned and the future
			// cleared, e.g. 2 gives 2. If it is slower, num is returned and the future stays set
			// for later calls to wait on.
			Integer retval = futureStartAMInstances.get(10, TimeUnit.SECONDS);
			futureStartAMInstances = null;
			return retval;
		}
		catch (InterruptedException e) {
			log.log(Level.FINE,"Interrupted while starting machines",e);
			// the start keeps running in the background; report the requested count
			return num;
		}
		catch (TimeoutException e) {
			log.info("Staring machines - no results yet, it will continue asynchronousely");
			return num;
		}
		catch (ExecutionException e) {
			futureStartAMInstances = null;
			throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(),e);
		}
	}
	@Override
	public String[] getAMInstances(final int requested) {
		return getAMInstances(requested, null);
	}
	@Override
	public String[] getAMInstances(final int requested,final String execId) {
		
		// This empty array is returned while a start is still pending, so callers see no instances
		// instead of blocking past 10 seconds.
		String[] retVal = new String[]{};
	
		
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		
		if (this.futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10, TimeUnit.SECONDS);
				futureStartAMInstances = null;
			}
			catch (InterruptedException e) {
				log.log(Level.FINE,"getAMInstances - Interrupted",e);				
				return retVal;
			}
			catch (TimeoutException e) {
				log.info("getAMInstances - no results yet, it will continue asynchronousely");
				return retVal;
			}
			catch (ExecutionException e) {
				futureStartAMInstances = null;
				throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		
		return this.internalCloud.getAMInstances(requested, execId);
			
	}
	@Override
	public String getStatus() {
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		String status = "";
		// On timeout or interrupt, "STILL STARTING! " is prefixed to the inner status and the
		// future stays set.
		if (this.futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10, TimeUnit.SECONDS);
				futureStartAMInstances = null;
			}
			catch (InterruptedException e) {
				log.log(Level.FINE,"getStatus - Interrupted",e);				
				status = "STILL STARTING! ";
			}
			catch (TimeoutException e) {
				log.info("getStatus - still starting");
				status = "STILL STARTING! ";
			}
			catch (ExecutionException e) {
				futureStartAMInstances = null;
				throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		return status + this.internalCloud.getStatus();
				
	}
	@Override
	public String terminateAMIs() {
		return terminateAMIs(null);
	}
	@Override
	public String terminateAMIs(String execId) {
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		
		String status = "";
		// On timeout or interrupt, termination still goes to the inner cloud while the start may
		// be running, and the result gets a prefix.
		if (this.futureStartAMInstances != null) {
			try {
				futureStartAMInstances.get(10, TimeUnit.SECONDS);
				futureStartAMInstances = null;
			}
			catch (InterruptedException e) {
				log.log(Level.FINE,"terminateAMIs - Interrupted",e);				
				status = "STILL STARTING! Will try to stop...";
			}
			catch (TimeoutException e) {
				log.info("terminateAMIs - still starting");
				status = "STILL STARTING! Will try to stop...";
			}
			catch (ExecutionException e) {
				futureStartAMInstances = null;
				throw new CloudException("Error starting cloud machines." + e.getLocalizedMessage(), e);
			}
		}
		return status + this.internalCloud.terminateAMIs(execId);

	}
	@Override
	public void setName(String lgName, String lgIp) {
		// setName and getOption delegate at once without waiting for a pending start.
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		this.internalCloud.setName(lgName, lgIp);
	}
	@Override
	public Set<String> getOption(CloudOption option) {
		if (this.internalCloud == null) {
			throw new IllegalStateException("internal cloud should not be null");
		}
		return this.internalCloud.getOption(option);
			
	}


}
