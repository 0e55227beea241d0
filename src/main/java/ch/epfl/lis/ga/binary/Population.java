package ch.epfl.lis.ga.binary;

import ch.epfl.lis.ga.exceptions.FitnessFunctionNotSetException;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.math3.random.MersenneTwister;

/**
 * Between generations the list holds popSize chromosomes sorted best-first. doSelect appends
 * popSize/2 pairs of children and then trims it back.
 */
public class Population extends ArrayList<Chromosome>{

	/**
	 * Any evaluation exception is caught here and sets interrupted_. startOptimization then stops
	 * after the current generation and throws it, instead of failing invokeAll.
	 */
	private class EvaluationWorker implements Callable<Void>{
		private int individualIndex_ = 0;
				
		public EvaluationWorker(int individualIndex){
			individualIndex_ = individualIndex;
		}
		@Override
		public Void call() throws Exception {
			try{
				calculateAFitness(individualIndex_);
			}catch(Exception e){
				evaluationException_ = e;
				interrupted_ = true;
			}
			return null;
		}
		
	}
	
	private static final long serialVersionUID = 1L;
	
	// stop the optimization when the number of generations is reached
	public static int STOPPING_CRITERIA_MAX_ITERATIONS = 1;
	// stop the optimization when the genetic diversity of the population reach
	// its minimum, i.e. when the distance between individuals is
	// minimum
	public static int STOPPING_CRITERIA_GENETIC_CONVERGENCE = 2;
	
	private int popSize;
	private int bitlen;
	private int CrossOverType = Chromosome.CROSS_OVER_UNIFORM;
	private double crossProb = 1.0;
	private double crossOverLifetime_ = 1.;
	private boolean crossOverEnabled_ = true;//true by default
	private double mutateProb = 0.01;
	private double mutationLifetime_ = 1.; //default == full generation (100%)
	private boolean mutationEnabled_ = true;//true by default
	private StringBuffer strPopulation;
	private FitnessFunction fitnessFunc;
	private PopulationPostProcessing postProcessing_ = null;
	private int bitsPerGenes; //bits per each genes
	private double minDoubleForGenes = 0, maxDoubleForGenes=1;
	private int elitismSize_ = 1; //default => one to one survivor
	private int stoppingCriterion_ = STOPPING_CRITERIA_MAX_ITERATIONS;
	protected FileWriter statsFw_ = null;
	protected boolean interrupted_ = false;
	protected Exception evaluationException_ = null;
	/**
	 * This generator is shared by all Chromosome random operations. It is replaced each time a
	 * Population is constructed, and it is null until then.
	 */
	public static MersenneTwister rng_ = null;
	/**
	 * The pool size defaults to the number of available processors.
	 */
	protected int numProc_ = Runtime.getRuntime().availableProcessors();
	protected ExecutorService executor_ = null;
	
	public Population(int popSize, int bitsPerGenes , int bitlen){
		super(popSize);
		rng_ = new MersenneTwister();
		this.popSize = popSize;
		this.bitlen = bitlen;
		this.bitsPerGenes =bitsPerGenes;
		strPopulation = new StringBuffer();
		for (int i = 0; i < popSize; i++) {
			add(new Chromosome(this.bitlen));
		}
		this.crossOverEnabled_ = true;
		this.mutationEnabled_ = true;
		this.crossOverLifetime_ = 1;
		this.mutationLifetime_ = 1;
	}
		
	
	public void randomize(){
	for (int i = 0; i < this.size(); i++) {
		this.get(i).randomize();
		}
	}
	
	@Override
	public String toString(){
		strPopulation.setLength(0);	
		
		for (int i = 0; i < this.size(); i++) {
			strPopulation.append(i + ")" + this.get(i).toString() + "\r\n");
		}
		
		return strPopulation.toString();		
	}
	
	public void calculateFitness(int startIndex, int stopIndex) throws Exception{
		
		for (int i = startIndex; i < stopIndex; i++) {			
			this.get(i).setFitness(fitnessFunc.f(this,this.get(i)));
		}
	}
	
	public void calculateAFitness(int index) throws Exception{		
			this.get(index).setFitness(fitnessFunc.f(this,this.get(index)));
	}
	
	public void calculateFitnessThread(int startIndex, int stopIndex) throws Exception {
		List<EvaluationWorker> workers = new ArrayList<EvaluationWorker>();
		List<Future<Void>> results = null;
		for (int i = startIndex; i < stopIndex; i++) {
			workers.add(new EvaluationWorker(i));
		}
		try{
			// invokeAll blocks until every worker has finished. The workers catch their own
			// exceptions, so get() normally returns.
			results = executor_.invokeAll(workers);
			for(Future<Void> result : results)
				result.get();
		}catch(Exception e){
			throw(e);
		}finally{
			workers = null;
			results = null;
		}
	}
	
	public Chromosome selectAChromosome(){
		//Tournament selection among the scored parents at [0, popSize)
		int a = (int)(rng_.nextDouble() * this.popSize);
		int b = (int)(rng_.nextDouble() * this.popSize);
		if( this.get(a).getFitness() > this.get(b).getFitness())
			return this.get(a);
		return this.get(b);
	}
	
	//next generation
	public void doSelect(int gen) throws Exception{
				
		Chromosome temp1, temp2, temp3, temp4;
		
		List<Chromosome> elites = new ArrayList<Chromosome>();
		// Generation 0 has not been sorted yet, so it keeps no elites. In later generations the
		// first elitismSize_ entries are the best, and they are copied before children are added.
		if(gen > 0)
			for(int i=0; i < this.elitismSize_; i++)
				elites.add(this.get(i).copy());
		
		// The parents are scored first because the tournaments compare fitness values.
		calculateFitnessThread(0, popSize);
		
		

		// Each pass appends two children after the parents, starting at index popSize.
		for(int i=0; i< this.popSize/2; i++){
			// selection
			temp1 = selectAChromosome().copy();
			// Tournament: the fitter of two random picks wins, and a tie goes to the second pick.
			// Both picks may be the same individual. Copies keep mutation off the parents.
			temp2 = selectAChromosome().copy();
				
			if(this.crossOverEnabled_){
			//Crossover - The type is set as a member of this class
				if(rng_.nextDouble() < this.crossProb){
				  temp3 = temp1.crossOverWith(temp2,this.CrossOverType);
				  temp4 = temp2.crossOverWith(temp1,this.CrossOverType);
				  temp1 = temp3;
				  temp2 = temp4;
				
				}
			}
			
			if(this.mutationEnabled_){
			//Mutation - The probability of mutation is given as a member of the class
				Chromosome.mutate3(temp1, (int)Math.round(this.mutateProb * temp1.bitlen));
				Chromosome.mutate3(temp2, (int)Math.round(this.mutateProb * temp2.bitlen));
			}
			
			this.add(temp1);
			this.add(temp2);
			}
		
		//create a number of selected random elites as individuals of the next population set
		for(int i =0; i< elites.size(); i++){
			// Elite copies overwrite random parent slots in [0, popSize-2] and keep their fitness,
			// so they take part in the sort. Two elites can land on the same slot.
			int position = (int)(rng_.nextDouble() * (popSize - 1));
			this.set(position, elites.get(i));
		}
		
		// Only the children need scoring here, because the parents and elites already carry their
		// fitness.
		calculateFitnessThread(popSize, this.size());
		// Sorting parents and children together and then removing the tail keeps the best popSize
		// individuals.
		Collections.sort(this);
		
		this.removeRange(popSize, this.size());
	}
	
	public void startOptimization(int iteration) throws Exception
	{
		try{
			if(fitnessFunc == null)
				throw new FitnessFunctionNotSetException("Fitness Function is not defined");
			interrupted_ = false;
			evaluationException_ = null;
			
			for(int i=0; i<iteration; i++){
				// With a lifetime of 0.5 and 200 generations, crossover runs while i <= 100. A
				// lifetime of 1.0 keeps it on for every generation.
				this.crossOverEnabled_ = (i <= (int) (this.crossOverLifetime_ * iteration));
				this.mutationEnabled_ = (i <= (int)(this.mutationLifetime_ * iteration));
				
				if(this.executor_ != null)
					this.executor_.shutdownNow();
				
				// A fresh pool is created each generation after the previous one has been shut
				// down.
				this.executor_ = Executors.newFixedThreadPool(this.numProc_);
				this.doSelect(i);	
				
				if(this.postProcessing_ != null)
					this.postProcessing_.postProcess(this,this.get(0),i);
				
				writeStats(this);
				
				// Post-processing and stats for this generation have already run before the early
				// return.
				if(interrupted_){
					if(this.executor_ != null){
						this.executor_.shutdownNow();
						this.executor_ = null;
					}
					
					if (this.statsFw_ != null)//close the outputStream if used
						this.statsFw_.close();
					if(evaluationException_ != null)
						throw evaluationException_;
					return;
				}else if(stoppingCriterion_ == STOPPING_CRITERIA_GENETIC_CONVERGENCE)
				{
					// The distance is summed over all pairs, which is 4950 pairs for 100
					// individuals. A total below bitlen means the population is nearly uniform.
					if(this.computeHammingDistance() < this.bitlen) // stop optimization when the overall hamming distance of the population drops below bitlen
						return;
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			// Runs on every exit, so the stats writer is closed after a run and must be replaced
			// before the next one.
			if(this.executor_ != null){
				executor_.shutdownNow();
				executor_ = null;
			}
			if (this.statsFw_ != null)//close the outputStream if used
				this.statsFw_.close();
		}
	}
	
	/**
	 * Costs O(size^2 * bitlen), and it runs every generation whenever stats are written.
	 */
	protected int computeHammingDistance() {
		int distance = 0;
		for (int i = 0; i < this.size() - 1; i++) {
			for (int j = i + 1; j < this.size(); j++) {
				distance += this.get(i).computeHammingDistance(this.get(j));
			}
		}
		return distance;
	}
	
	/**
	 * One row per generation: popSize fitness values, tab-separated and best first, followed by
	 * the pairwise Hamming total.
	 */
	protected void writeStats(Population pop) throws Exception{
		if(statsFw_ == null)
			return;
		// write the fitness of the individuals
		statsFw_.write(pop.get(0).getFitness()+"");
		for (int i = 1; i < pop.popSize; i++)
			statsFw_.write("\t" + pop.get(i).getFitness());
		// write the hamming distance
		statsFw_.write("\t" + pop.computeHammingDistance());
		statsFw_.write("\n");
	}
	
	
	public double[] computeStatistic() throws Exception{
		/*	 stats[0]=average,
			 stats[1]=last individual (minFit),
			 stats[2]=first individual (maxFit),
			 stats[3]=individual at 50% of the sorted population,
			 stats[4]=individual at 75% of the sorted population,
			 stats[5]=individual at 25% of the sorted population */
		
		double [] stats = new double[6];
		// The fixed indices below assume the list has been trimmed back to popSize.
		if (this.size() != this.popSize)
			throw new Exception("this.size() is expected to match this.popsSize.");
		
		for(Chromosome c : this){
			stats[0] += c.getFitness();
		}
		
		stats[0] /= this.popSize;
		
		stats[1] = this.get(this.popSize-1).getFitness();
		
		stats[2] = this.get(0).getFitness();
		
		// Integer division happens before rounding. For popSize 10 the indices are 5, 7 and 2.
		int n = Math.round(this.popSize * 50 / 100);
		stats[3] = this.get(n).getFitness();
		
		n = Math.round(this.popSize * 75 / 100);
		stats[4] =  this.get(n).getFitness();
		
		n = Math.round(this.popSize * 25 / 100);
		stats[5] =  this.get(n).getFitness();
		
		return stats; 
		
	}
	
	
	public int getCrossOverType() {
		return CrossOverType;
	}

	public void setCrossOverType(int CrossOverType) {
		this.CrossOverType = CrossOverType;
	}

	public int getBitlen() {
		return bitlen;
	}


	public double getCrossProb() {
		return crossProb;
	}

	public void setCrossProb(double crossProb) {
		this.crossProb = crossProb;
	}

	public double getMutateProb() {
		return mutateProb;
	}

	public void setMutateProb(double mutateProb) {
		this.mutateProb = mutateProb;
	}
	
	public int getPopSize(){
		return popSize;
	}
	
	public FitnessFunction getFitnessFunc() {
		return fitnessFunc;
	}

	public void setFitnessFunc(FitnessFunction fitnessFunc) {
		this.fitnessFunc = fitnessFunc;
	}
	
	public void setPostProcessing(PopulationPostProcessing postProcessing) {
		this.postProcessing_ = postProcessing;
	}


	public int getBitsPerGenes(){
		return this.bitsPerGenes;
	}
	
	public void setBitsPerGenes(int bitsPerGenes){
		this.bitsPerGenes = bitsPerGenes;
	}
	
	public double getMaxDoubleForGenes() {
		return maxDoubleForGenes;
	}


	public void setMaxDoubleForGenes(double maxDoubleForGenes) {
		this.maxDoubleForGenes = maxDoubleForGenes;
	}


	public double getMinDoubleForGenes() {
		return minDoubleForGenes;
	}


	public void setMinDoubleForGenes(double minDoubleForGenes) {
		this.minDoubleForGenes = minDoubleForGenes;
	}
	
	public void setElitismSize(int size){
		this.elitismSize_ = size;
	}
	
	public int getElitismSize(){
		return this.elitismSize_;
	}

	public void setStatsFileWriter(FileWriter fw){
		statsFw_ = fw;
	}
	
	public FileWriter getStatsFileWriter(){
		return statsFw_;
	}

	/**
	 * Sets the CrossOver lifetime
	 * @param fractionOfNumberOfGenerations value between 0 and 1, a fraction of numberOfGenerations where the crossover is applied
	 */
	public void setCrossOverLifetime(double fractionOfNumberOfGenerations){
		this.crossOverLifetime_ = fractionOfNumberOfGenerations;
	}
	
	public double getCrossOverLifetime(){
		return this.crossOverLifetime_;
	}

	/**
	 * Sets the stopping criterion
	 * @param criterion {@link #STOPPING_CRITERIA_GENETIC_CONVERGENCE} or {@link #STOPPING_CRITERIA_MAX_ITERATIONS} (default)
	 */
	public void setStoppingCriterion(int criterion){
		stoppingCriterion_ = criterion;
	}
	
	public int getStoppingCriterion(){
		return this.stoppingCriterion_;
	}
	
	public void setNumProc(int numProc){
		this.numProc_ = numProc;
	}
	
	public int getNumProc(){
		return this.numProc_;
	}
	
}
