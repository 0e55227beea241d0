/*
 * Exercises the bit-string chromosome: the shapes crossover produces, the three mutation
 * operators, decoding of fixed-width genes, copying, text form, Hamming distance and the order
 * that sorting uses.
 */
package ch.epfl.lis.ga.binary;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ChromosomeTest {

	@BeforeAll
	public static void createGenerator(){
		// the random operators draw from Population.rng_
		new Population(1, 1, 1);
	}

	private static String bits(Chromosome c){
		// Renders exactly bitlen characters, so the patterns below cover every position.
		return Chromosome.BitToString(c, c.bitlen);
	}

	@Test
	public void crossOversTakeEachBitFromAParent(){
		Chromosome ones = new Chromosome(100);
		Chromosome zeros = new Chromosome("0".repeat(100));
		for (int i = 0; i < 20; i++) {
			// Crossing all ones with all zeros shows where the cuts fall: one point gives ones
			// then at least one zero, two points give ones, zeros, then at least one one, and
			// uniform takes roughly half from each.
			assertTrue(bits(ones.crossOverWith(zeros, Chromosome.CROSS_OVER_ONE_POINT)).matches("1*0+"));
			assertTrue(bits(ones.crossOverWith(zeros, Chromosome.CROSS_OVER_TWO_POINT)).matches("1*0*1+"));
			int fromOnes = ones.crossOverWith(zeros, Chromosome.CROSS_OVER_UNIFORM).cardinality();
			assertTrue(fromOnes > 20 && fromOnes < 80);
		}
	}

	@Test
	public void mutationsFlipTheExpectedBits(){
		Chromosome c = new Chromosome(50);
		Chromosome m = c.copy();
		Chromosome.mutate(m);
		assertEquals(1, c.computeHammingDistance(m));

		m = c.copy();
		Chromosome.mutate2(m, 1.0);
		assertEquals(50, c.computeHammingDistance(m));
		// A probability of 0 flips nothing, so the distance from the original stays at 50.
		Chromosome.mutate2(m, 0.0);
		assertEquals(50, c.computeHammingDistance(m));

		// draws with replacement can cancel, but never change the parity
		for (int i = 0; i < 20; i++) {
			m = c.copy();
			Chromosome.mutate3(m, 5);
			int d = c.computeHammingDistance(m);
			assertTrue(d <= 5 && d % 2 == 1);
		}
	}

	@Test
	public void genesDecodeMostSignificantBitFirst(){
		Chromosome c = new Chromosome("1010011");
		// Three-bit genes: 101 is 5 and 001 is 1, and the seventh bit does not fill a gene, so it
		// is dropped.
		assertArrayEquals(new int[]{5, 1}, c.getAsIntegerArray(3));
		// Two-bit genes scaled to 0..2 in steps of 2/3: 11, 00, 01, 11, 01 give 2, 0, 2/3, 2, 2/3.
		assertArrayEquals(new double[]{2.0, 0.0, 2.0 / 3, 2.0, 2.0 / 3}, new Chromosome("1100011101").getAsDoubleArray(2, 0, 2), 1e-12);
	}

	@Test
	public void basicsOfAChromosome(){
		Chromosome c = new Chromosome("0101");
		c.setFitness(0.5);
		Chromosome copy = c.copy();
		assertEquals("(0.5)0101", copy.toString());
		assertEquals(2, c.computeHammingDistance(new Chromosome("1100")));

		Chromosome worse = new Chromosome("1111");
		Chromosome better = new Chromosome("0000");
		better.setFitness(0.9);
		List<Chromosome> list = new ArrayList<Chromosome>(List.of(worse, c, better));
		Collections.sort(list);
		// Sorting puts the highest fitness first: 0.9, then 0.5, then the chromosome whose fitness
		// was never set.
		assertEquals(List.of(better, c, worse), list);
	}
}
