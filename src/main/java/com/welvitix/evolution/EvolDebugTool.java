/*
 * Writes each chromosome's gene values to output.txt as one row of three-decimal numbers, with a
 * blank line after each population; write() may be called repeatedly, and close() is needed to
 * flush the buffered output.
 */
package com.welvitix.evolution;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;

public class EvolDebugTool
{
  private static final String FILE_NAME = "output.txt";
  private PrintWriter pw = null;
  private NumberFormat nf = null;
  
  public EvolDebugTool() throws IOException
  {
    // FileWriter without append mode truncates any existing output.txt.
    pw = new PrintWriter(new BufferedWriter(new FileWriter(FILE_NAME)));
    
    nf = NumberFormat.getInstance(Locale.US);
    nf.setMinimumFractionDigits(3);
    nf.setMaximumFractionDigits(3);
  }
  
  public void write(Chromosome []population)
  {
    // Every row uses the first chromosome's gene count, and an empty population throws here.
    int noOfGenes = population[0].getNoOfGenes();
    
    for (int i=0; i<population.length; i++)
    {
      for (int k=0; k<noOfGenes; k++)
        pw.write(nf.format(((SimpleGene)population[i].getGene(k)).getValue())+"   ");
      
      pw.println();
    }
    
    pw.println();
  }
  
  public void close()
  {
    pw.close();
  }
}
