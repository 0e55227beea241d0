package ch.epfl.lis.ga.binary;

import java.util.BitSet;

/**
 * bitlen holds the logical length, because BitSet does not track trailing false bits. compareTo
 * orders by fitness descending, so sorting puts the best first. That ordering is unrelated to
 * BitSet equality.
 */
public class Chromosome extends BitSet implements Comparable<Chromosome>{
	
	private static final long serialVersionUID = 1L;
	public static int CROSS_OVER_ONE_POINT = 1;
	public static int CROSS_OVER_TWO_POINT = 2;
	public static int CROSS_OVER_UNIFORM = 3;
	
	private StringBuffer strChromosome;
	public int bitlen;	
	double fitness;
	
	public Chromosome(int length)	{
		super(length);
		this.set(0, length, true); //initial fill with 1s
		this.bitlen = length;
		this.strChromosome = new StringBuffer();			
	}
	
	public Chromosome(String s){
		super(s.length());
		this.set(0, s.length(), true); //initial fill with 1s
		this.bitlen = s.length();
		this.strChromosome = new StringBuffer();
		
		// Any character other than '0' is read as a 1 bit.
		for (int i = 0; i < s.length(); i++) {
			if(s.charAt(i) == '0'){
				this.set(i, false);
			}else{
				this.set(i, true);
			}
		}
	}

	public Chromosome(Chromosome c){
		super(c.bitlen);
		this.bitlen = c.bitlen;
		for (int i = 0; i < bitlen; i++)
			this.set(i, c.get(i));
		// The fitness is carried over, so a copied elite keeps its score without being evaluated
		// again.
		this.fitness = c.fitness;
		this.strChromosome =  new StringBuffer(c.strChromosome.toString());
		
	}
	
	public Chromosome copy(){
		return new Chromosome(this);
	}
	
	
	public void randomize(){		
		for (int i = 0; i < bitlen; i++){			
			if(Population.rng_.nextDouble()<0.5)
				this.set(i, true);
			else
				this.set(i, false);			
		}		
		
	}
	
	

	public Chromosome crossOverWith(Chromosome c, int crossOverType){

		Chromosome newc = new Chromosome(this.bitlen);
		
		// cut point random position
		if (crossOverType == CROSS_OVER_ONE_POINT){
			// aPoint lies in [0, bitlen-1]. When aPoint is 0, the child is entirely c.
			int aPoint = (int) (Population.rng_.nextDouble() * c.bitlen);
			//create the child
			for (int i = 0; i < aPoint; i++)
				newc.set(i, this.get(i));
			for (int i = aPoint; i < c.bitlen; i++)
				newc.set(i, c.get(i));
			return newc;
		}
		
		//two cut points
		if (crossOverType == CROSS_OVER_TWO_POINT){
			
			// The two points may be equal, and then the child is an exact copy of this.
			int aPoint1 = (int) (Population.rng_.nextDouble() * c.bitlen);
			int aPoint2 = (int) (Population.rng_.nextDouble() * c.bitlen);
			int myMin = Math.min(aPoint2, aPoint1);
			int myMax = Math.max(aPoint2, aPoint1);			
			
			for(int i = 0; i < myMin; i++)
				newc.set(i, this.get(i));			
			for(int i = myMin; i < myMax; i++)
				newc.set(i, c.get(i));			
			for(int i = myMax; i < this.bitlen; i++)
				newc.set(i, this.get(i));			
			return newc;
			
		}

		
		if (crossOverType == CROSS_OVER_UNIFORM)
		{
			// Each bit is taken from either parent with probability one half, independently of the
			// other bits.
			for (int i = 0; i < bitlen; i++)
			{				
				double rn = Population.rng_.nextDouble();
				if(rn < 0.5)
					newc.set(i, this.get(i));
				else
					newc.set(i, c.get(i));
			}			
			return newc;
		}
		
		return newc;
	}
	
	/**
	 * Flips exactly one bit at a uniformly random position.
	 */
	public static void mutate(Chromosome c){ // bit flip method (single bit)	
		int aPoint; 
		aPoint = (int) (Population.rng_.nextDouble() * (c.bitlen));
		c.flip(aPoint);
		
	}
	
	public static void mutate2(Chromosome c, double mutationRate){
		for(int i=0; i < c.bitlen; i++){
			if( Population.rng_.nextDouble() < mutationRate){
				c.flip(i);
			}
		}		
	}
	
	/**
	 * Positions are drawn with replacement, so two draws can hit the same bit and cancel. Fewer
	 * than numNodesMutated bits may therefore end up changed.
	 */
	public static void mutate3(Chromosome c, int numNodesMutated){
		for(int i=0; i<numNodesMutated; i++){
		
			mutate(c);		
		}
	}
	
	
	public static String BitToString(BitSet c, int bitlen){
			StringBuffer buf = new StringBuffer();
			for(int i =0; i< bitlen; i++){
				if(c.get(i) == true)
					buf.append("1");
				else
					buf.append("0");
			}
			
			return buf.toString();
		}
	
	/**
	* Returns a list of integers representing the chromosome
	* @return the array of gene represente by integer
	*/
	public int[] getAsIntegerArray(int bitsPerInteger) {
	
		// Integer division drops leftover bits. For example, bitlen 10 with 3 bits per integer
		// gives 3 genes, and bit 9 is ignored.
		int [] arr = new int[bitlen/bitsPerInteger];
		BitSet temp = new BitSet();
		
		for(int i =0; i < arr.length; i++)
		{
			temp = this.get(i * bitsPerInteger, i * bitsPerInteger + bitsPerInteger );
			// The lowest bit index becomes the most significant digit. Chunks of 32 bits starting
			// with 1 exceed int range and make parseInt throw.
			arr[i]= Integer.parseInt(BitToString(temp,bitsPerInteger),2); // the 2 means binary
		}	
		
		return arr;
	}

	/**
	* Returns an array of double representing the chromosome
	* @return the array of double
	*/
	public double[] getAsDoubleArray(int bitsPerInteger, double min, double max)
	{
		int[] intArr = getAsIntegerArray(bitsPerInteger);
		
		double[] arr = new double[intArr.length];
		
		for (int i =0; i<arr.length; i++)
		{
			// Maps 0..2^b-1 linearly onto [min, max]. For b = 2, min 0 and max 1, the value 1 maps
			// to 0.333 and 3 maps to 1.0. For b = 1, a gene is exactly min or max.
			arr[i] = min + (max - min) / ( Math.pow(2, bitsPerInteger) -1) * intArr[i];
			
		}
		
		return arr;
	}
	
	/**
	* Returns a String representation of the chromosome
	* @return string Representation
	*/
	@Override
	public String toString(){

		// The shared buffer is cleared on every call, and the returned String is a separate
		// object.
		strChromosome.setLength(0);
		
		strChromosome.append("(");
		strChromosome.append((float)fitness);
		strChromosome.append(")");
		
		for (int i=0; i < bitlen; i++) {
			if(this.get(i))
				strChromosome.append("1");
			else
				strChromosome.append("0");
		}
		
		return strChromosome.toString();
	}

	/**
	* Compares 2 objects based on their fitness
	* @param o - object to compare
	* @return int 0 is equals, -1 is this is greater than o, 1 if this is less than o.
	*/
	@Override
	public int compareTo(Chromosome o)
	{
		// Higher fitness returns -1 so that it sorts first.
		return getFitness() > o.fitness ? -1 : (getFitness() < o.fitness ? 1 : 0 );
	}

	/**
	* Computes the distance between the 2 chromosomes.
	* @param c2 second chromosome to compute distance from
	* @return - the distance between 2 chromosomes (number of differents genes)
	*/
	public int computeHammingDistance(Chromosome c2) {
		int distance = 0;
		for (int i = 0; i < bitlen; i++) {
			distance += this.get(i) != c2.get(i) ? 1 : 0;
		}
		return distance;
	}

	/**
	* Returns the fitness score
	* @return the fitness
	*/
	public double getFitness() {
		return fitness;
	}

	public void setFitness(double fitness) {
		this.fitness = fitness;
	}
	
	
}
