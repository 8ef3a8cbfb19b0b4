package com.welvitix.procedure;

import com.welvitix.CACheException;
import com.welvitix.Util;
import com.welvitix.chemicalsample.MapIndependentVariable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Merges two map files into one.
 */
public class MapMerger {
	/**
	 * Matched byte by byte against raw file bytes, so the tags must be single-byte ASCII.
	 */
	static private final char[] MOVIE_FRAMES_TAG ="MovieFrames".toCharArray(); 
	static private final char[] START_FRAMES_TAG ="StartFrames".toCharArray();
	
	/**
	 * Every header line written to the merged file ends with this platform separator, whatever the
	 * source files used.
	 */
	public static  String newline = System.getProperty("line.separator"); 

	public static void main(String argv[]) throws IOException
	{
		File previous=new File("C:\\temp\\alkanes_new\\tmp\\dynamics.asb1.map");
		File current= new File("C:\\temp\\alkanes_new\\tmp\\dynamics.asb2.map");
		mergeMaps(previous,current);
	}
	
	/**
	 * Appends a map to another, updating its header to reflect the number of steps. The merged map is first written
	 * to a temporary file by {@link #mergeMaps(File, File, File)}, which then replaces the previous file.
	 * @param previousFile this map contains initial conformation and the number of steps preceding the one specified in the start conformation
	 * of the next map
	 * @param currentFile this map starts with conformations specified by its Time parameters
	 * @return the merged file
	 * @throws IOException if any file access operation fails
	 * @see #mergeMaps(File, File, File)
	 */
	public static File mergeMaps(File previousFile,File currentFile) throws IOException
	{
		// The merged map is built in a unique temp file beside previousFile, and the result always
		// ends up at previousFile's path.
		File mergedFile = Util.createUniqueFile(previousFile ,"tmp"); 
		mergeMaps(previousFile, currentFile, mergedFile);
		// If the delete fails, the rename is not attempted. In either failure case the temp
		// contents are copied over previousFile and the temp file is removed.
		if (!previousFile.delete() || !mergedFile.renameTo(previousFile))
		{
			FileUtils.copyFile(mergedFile,previousFile);
			mergedFile.delete();
		}
		return previousFile;
	}	

	/**
	 * Appends a map to another, updating its header to reflect the number of steps.
	 * @param previousFile this map contains initial conformation and the number of steps preceding the one specified in the start conformation
	 * of the next map
	 * @param currentFile this map starts with conformations specified by its Time parameters
	 * @param mergedFile the output file with merged maps
	 * @throws IOException if any file access operation fails
	 */
	public static void mergeMaps(File previousFile,File currentFile,File mergedFile) throws IOException
	{
		RandomAccessFile previous = null;
 	    RandomAccessFile current = null;
	    RandomAccessFile merged = null;
 	    
	    // Order matters. previous must be past MovieFrames before copyHeader reads its header
	    // lines, and current must be past its StartFrames line so only its frames follow
	    // previous's frames and its header is dropped.
	    try
		{
	    	// opened here, so a file that fails to open leaves none of the others open
	    	previous = new RandomAccessFile(previousFile, "r");
	    	current = new RandomAccessFile(currentFile, "r");
	    	merged = new RandomAccessFile(mergedFile, "rw");

	    	//copy all the first map up to and including MOVIE_FRAMES_TAG
	    	
	    	readAndMerge(previous, merged, MOVIE_FRAMES_TAG, true);
	    	
	    	//advance current stream past  MOVIE_FRAMES_TAG.
	    	advanceInputStreamToChars(current, MOVIE_FRAMES_TAG, true);
	    	
	    	//extract maxstep from current stream
	    	int currentMapNumberOfSteps = getNumberOfSteps(current,START_FRAMES_TAG);
	    	
	    	//copy header for the merged file
	    	copyHeader(previous, merged,currentMapNumberOfSteps,START_FRAMES_TAG);
	    	
	    	//copy the remainder of previous file to merged
	    	merge(previous, merged);
	    	
	    	//copy the remainder of current file to merged
	    	merge(current, merged);
		}
 		
		finally 
		{
			if (previous!=null)
			{
				previous.close();
			}
			if (current!=null)
			{
				current.close();
			}
			if (merged!=null)
				merged.close();

		}
	}
	
	
	/**
	 * Reads from 1st file and writes to 3rd
	 * @param sourceMapFile source map file to read from
	 * @param mergedMapFile merged file to write to
	 * @param charArrayToFind sequence of chars to find in the source map file
	 * @param skipFollowingNewline if this parameter is set to <code>true</code> and the procedure was successful
	 * then the pointer to source map file is advanced to the character past that sequence and up to two following
	 * newline characters
	 * @return <code>true</code> if the specified char array was found
	 * @throws IOException if any file access failed
	 */
	private static  boolean readAndMerge(RandomAccessFile sourceMapFile,  
		  RandomAccessFile mergedMapFile,
		  char[] charArrayToFind, boolean skipFollowingNewline) throws IOException 
		{

		int charArrayIndex=0;		//index into char array
    	int bytesSkipped=0;

    	byte []chunk = new byte [10000];

    	int count;
    	search:
    	while ((count=sourceMapFile.read(chunk))!= -1)
    	{
    		for (int i=0;i<count;i++)
    		{
    			// Counts from where reading began; it is later used as an absolute seek offset, so
    			// the file pointer must be at 0 on entry.
    			bytesSkipped++;

        		if (chunk[i] ==charArrayToFind[charArrayIndex])
        		{
        			charArrayIndex++;
        			if (charArrayIndex == charArrayToFind.length)
        			{//found
        				mergedMapFile.write(chunk,0,i + 1);
        				break search;
        			}
        		}
        		else // start the search over, this byte perhaps beginning the tag
        			charArrayIndex = chunk[i] == charArrayToFind[0] ? 1 : 0;

    		}
    		mergedMapFile.write(chunk,0,count);
    	}
    	// If the tag is missing, the whole source has been copied and the pointer is at EOF.
    	if (charArrayIndex < charArrayToFind.length)
    		return false;
    	//otherwise, it was found
    	//skip past following newline
    	if (skipFollowingNewline)
    	{
    		// Seeking to the offset just past the tag undoes the read-ahead of the rest of the
    		// chunk.
    		long position = bytesSkipped;
        	sourceMapFile.seek(position);

    		// Consumes at most two CR/LF bytes, such as "\r\n". position tracks the offset after
    		// the last newline consumed, and the final read is only lookahead.
    		int b=sourceMapFile.read();
    		if (b==10||b==13) //linefeed
    		{
    			position= sourceMapFile.getFilePointer();
    			b = sourceMapFile.read();
        		if (b==10||b==13) //linefeed
        		{
        			position= sourceMapFile.getFilePointer();
        			b = sourceMapFile.read();

        		}
    		}
    		
        	sourceMapFile.seek(position);
    	}
    	return true;
	} 
	
	/**
	 * Writes header of a merged file up to <code>charArrayToFind</code> from the source map file. Then it continues reading the
	 * input but updates the line with the time for minScale or maxScale to readjust ranges according to number of steps.
	 * Time line is modified as: <br/>
	 * Time [timeDimensionUnits] [minScaleValue] [maxScaleValue] [newScaleValue]
	 * <br/>
	 * For example,
	 * <br/>
	 * Time ps 0.0 2.0E-5 2030
	 * @param sourceMapFile source map file to read from
	 * @param mergedMapFile merged file to write to
	 * @param numberOfSteps number of steps to add to those of the source map
	 * @param charArrayToFind sequence of chars to find in the source map file
	 * @return <code>true</code> if the specified char array was found
	 * @throws IOException if any file access failed
	 */
	private static  boolean copyHeader(RandomAccessFile sourceMapFile,  
		  RandomAccessFile mergedMapFile,
		  int numberOfSteps,
		  char[] charArrayToFind) throws IOException 
		{
		String line;
	      String toFind = new String(charArrayToFind);
	      // Matches "Time <unit> <start> <end> <steps>", for example "Time ps 0.0 2.0E-5 1000".
	      Pattern timePattern = Pattern.compile("^Time\\s+\\S+\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)*$");
	      Pattern movieTypePattern = Pattern.compile("^MovieType\\s+(\\d+)*$");
	        
	        
	      // The tag's own trailing newline was skipped when copying, so one is written before the
	      // header continues.
	      mergedMapFile.writeBytes(newline);
	        
	      // A MovieType line must come before the Time line; otherwise movieType is still null
	      // when the Time line is rewritten.
	      WELVITIXMapMovieType movieType = null;
	      do
	      {
	    	  // The loop ends only when a whole line equals the tag. At EOF, readLine returns null
	    	  // and the matcher throws.
	    	  line= sourceMapFile.readLine();
	    	  Matcher movieTypeMatcher = movieTypePattern.matcher(line);
	    	  Matcher timeAndStepNumberMatcher = timePattern.matcher(line);
	    	  if (movieTypeMatcher.matches())
	    	  {
	    		  int movieTypeNumber = Integer.parseInt(movieTypeMatcher.group(1));
	    		  movieType =WELVITIXMapMovieType.forCode(movieTypeNumber);
	    		  mergedMapFile.writeBytes(line +newline);

	    	  }
	    	  else if (timeAndStepNumberMatcher.matches())
	    	  {
	    		  double startTime = Util.parseDouble(timeAndStepNumberMatcher.group(1));
	    		  double endTime = Util.parseDouble(timeAndStepNumberMatcher.group(2));
	              int sourceNumberOfSteps = Integer.parseInt(timeAndStepNumberMatcher.group(3));
	              // Example: 1000 source steps plus 1030 steps from the current map give 2030. The
	              // start time is kept, and the end time is recomputed with the source's tick
	              // spacing.
	              int totalNumberOfSteps = sourceNumberOfSteps + numberOfSteps;
	              MapIndependentVariable timeVar = new MapIndependentVariable("Time",
	                  "ps", startTime, endTime, sourceNumberOfSteps,
	                  movieType.isInitialConfPresent() && startTime>0);
	              double totalEndTime = timeVar.getValueOfTick(totalNumberOfSteps-1);
	              // The unit is always written as ps, whatever unit the source line had.
	              String newTimeLine = "Time ps "+startTime+" "+ totalEndTime +" " + totalNumberOfSteps;
	        	  mergedMapFile.writeBytes(newTimeLine +newline);

	    	  }
	    	  else
	    		  mergedMapFile.writeBytes(line +newline);

	      }
	      
	      while (!line.equals(toFind));
		return true;
	} 
	
	
	private static int getNumberOfSteps(RandomAccessFile sourceMapFile,  
			  char[] charArrayToFind) throws IOException 
	{
		// Stays 0 if no line before the tag matches.
		int numberOfSteps=0;
        String line;
        String toFind = new String(charArrayToFind);
        // Any line with exactly five whitespace-separated fields matches, not only the Time line,
        // and the last match before the tag wins.
        Pattern TIME_PATTERN = Pattern.compile("^\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+(\\S+)*$");
        
        do
        {
                  line= sourceMapFile.readLine();
                  Matcher timeAndStepNumberMatcher = TIME_PATTERN.matcher(line);						
                  if (timeAndStepNumberMatcher.matches())
                  {
                        numberOfSteps=Integer.parseInt(timeAndStepNumberMatcher.group(1));
                        
                  }
        }
        while (!line.equals(toFind));
        return numberOfSteps;
    
	}
	
	/**
	 * Concatenates  inputFile values to output
	 * @param inputFile input file
	 * @param outputFile output file
	 * @throws IOException if any i/o operation fails
	 */
	public static  void merge(RandomAccessFile inputFile, RandomAccessFile outputFile)
	    throws IOException
	  {
		  
	    int bufferSize =10*1024;
	    byte data[] = new byte[bufferSize];
	    int bytes=0;

	 
	    // Copies from the current file pointer to EOF, so the caller positions the input first.
	    while ((bytes=inputFile.read(data))>0)
	    	outputFile.write(data,0,bytes);
	  }
	
	/**
	 * Advances <code>mapIn</code> to a point where charArrayToFind was found.
	 * @param mapIn random access map input
	 * @param charArrayToFind sequence of chars to find in the map input
	 * @param skipFollowingNewline if this parameter is set to <code>true</code> and the procedure was successful
	 * then the pointer to source map file is advanced to the character past that sequence and up to two following
	 * newline characters
	 * @return number of bytes up to and including the found sequence
	 * @throws IOException if any i/o operation fails
	 */
	private static int advanceInputStreamToChars(RandomAccessFile mapIn, char[] charArrayToFind,
			boolean skipFollowingNewline) throws IOException {
		int charArrayIndex = 0; // index into char array
		// Used as an absolute seek offset, so mapIn must be at position 0 on entry.
		int bytesSkipped = 0;
		
		byte[] chunk = new byte[10000];
		int count;
		search:
		while ((count = mapIn.read(chunk)) != -1) {
			for (int i = 0; i < count; i++) {
				bytesSkipped++;
				if (chunk[i] == charArrayToFind[charArrayIndex]) {
					charArrayIndex++;
					if (charArrayIndex == charArrayToFind.length) {
						// found
						break search;
					}
				} else // start over, this byte perhaps beginning the tag
					charArrayIndex = chunk[i] == charArrayToFind[0] ? 1 : 0;
			}
		}
		if (charArrayIndex < charArrayToFind.length) {
			throw new CACheException("No map found in m_file");
		}
		// skip past following newline
		if (skipFollowingNewline) {
    		long position = bytesSkipped;
        	mapIn.seek(position);

			int b = mapIn.read();
			if (b == 10 || b == 13) { // linefeed
				position = mapIn.getFilePointer();
				b = mapIn.read();
				if (b == 10 || b == 13) { // linefeed
					position = mapIn.getFilePointer();
					b = mapIn.read();

				}
			}

			mapIn.seek(position);
		}

		// The offset just past the tag, before any newlines are skipped.
		return bytesSkipped;
	}
	

}
