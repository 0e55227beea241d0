package ch.epfl.lis.ga;

import ch.epfl.lis.ga.binary.Chromosome;
import ch.epfl.lis.ga.binary.FitnessFunction;
import ch.epfl.lis.ga.binary.Population;

import org.apache.commons.math3.random.MersenneTwister;

public class MyFitnessFunction implements FitnessFunction {
	/** The target solution expected by this example fitness function */
	Chromosome target_ = null;
	
	/** 
	 * Match based fitness function
	 * 
	 * The constructor creates a random target represented by a binary vector Chromosome.
	 * 
	 * The fraction of bits of a proposed solution vector matching the target is then used
	 * as a fitness function. The result is in the range [0;1] where 0 is the worst
	 * and 1 is the best solution.
	 * 
	 * @param N the desired size of the solution vector (cf. binary.Chromosome.java)
	 */
	public MyFitnessFunction(int N){
		// Each target bit becomes true with probability about one half.
		target_ = new Chromosome(N);
		
		for(int i=0; i<N; i++)
			target_.set(i, Math.random()>0.5);
	}
	
	/**
	 * Passing the generator lets a caller rebuild the same target from a chosen seed.
	 */
	public MyFitnessFunction(int N, MersenneTwister rng){
		target_ = new Chromosome(N);
		
		for(int i=0; i<N; i++)
			target_.set(i, rng.nextDouble()>0.5);
	}

	@Override
	/** Fraction of bits of the proposed solution that match the target */
	public double f(Population pop, Chromosome c) {
		int sum=0;
		
		for(int i=0; i< target_.bitlen; i++){
			if(c.get(i) == target_.get(i))
				sum++;
		}
		
		// For example, 73 matching bits out of 100 gives 0.73. Only the first target_.bitlen bits
		// of c are read.
		return sum / (double) target_.bitlen;
	}

}
