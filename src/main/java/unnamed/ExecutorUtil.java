/*
 * Runs background tasks on one shared cached thread pool whose threads print the stack trace of
 * any exception that escapes them. Callers hand work to submit and block on the returned futures
 * with awaitAll. The processor count is read once when the class loads, and getParallelThreshold
 * gives the fixed element count above which callers split work across threads.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ExecutorUtil 
{
	private final static ExecutorService cachedExecutor = 
			Executors.newCachedThreadPool(new HandlerThreadFactory(new PrintingExceptionHandler()));
	
	/**
	 * Points at the cached pool; submit falls back to that pool whenever this one has been shut
	 * down.
	 */
	private static ExecutorService currentExecutor = cachedExecutor;
	
	private static int cpuCount = countProcessors();
	private static long parallelThreshold = 100000;
	
	public static long getParallelThreshold() 
	{
		return parallelThreshold;
	}
	
	public static Future<?> submit(Runnable task)
	{
		if (currentExecutor.isShutdown() || currentExecutor.isTerminated())
		{
			currentExecutor = cachedExecutor;
		}
		return currentExecutor.submit(task);
	}
	
	public static void awaitAll(Future<?>[] futures) throws InterruptedException, 
			ExecutionException
	{
		
		// Waits on each future in array order, so the first failed task stops the wait and the
		// later futures are left unawaited.
		for (Future<?> f : futures)
		{
			f.get();
		}
	}
	
	public static int countProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public static int getCpuCount()
	{
		return cpuCount;
	}
	
	/**
	 * <code>ThreadFactory</code> that sets the thread's 
	 * <code>UncaughtExceptionHandler</code>
	 */
	static class HandlerThreadFactory implements ThreadFactory
	{
		private final Thread.UncaughtExceptionHandler handler;
		
		private final static ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		
		HandlerThreadFactory(Thread.UncaughtExceptionHandler handler)
		{
			this.handler = handler;
		}	
		
		@Override
		public Thread newThread(Runnable r)
		{
			// Delegates to the default factory, so naming and priority are unchanged and only the
			// handler is added.
			Thread t = defaultFactory.newThread(r);
			t.setUncaughtExceptionHandler(handler);
			return t;
		} 	
	}
	
	/**
	 * <code>UncaughtExceptionHandler</code> that prints the
	 * exception's <code>StackTrace</code>
	 */
	static class PrintingExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		private PrintingExceptionHandler()
		{
			super();
		}
		
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			// Exceptions thrown by tasks passed to ExecutorService.submit are held in their
			// Future, so only errors escaping the thread itself arrive here.
			e.printStackTrace();
		}
	}
}
