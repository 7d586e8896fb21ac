/*
 * Checks that a CalculatorConfiguration, with its operands, operator and result, survives Java
 * object serialization.
 */
package de.dorrevia.moms.configuration.extension.stack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class CalculatorConfigurationTest {

    @Test
    void survivesSerialization() throws Exception {
        // The first operand names a parameter and has no constant value; the second is a constant
        // given both as text and as a BigDecimal.
        CalculatorConfiguration configuration = new CalculatorConfiguration(
                new CalculatorConfiguration.Operand(CalculatorConfiguration.Operand.ParameterType.OMS, "AMOUNT", null),
                new CalculatorConfiguration.Operand(CalculatorConfiguration.Operand.ParameterType.CONSTANT, "2", new BigDecimal("2")),
                CalculatorConfiguration.Operator.DIVIDE, List.of("AMOUNT"));
        configuration.setResult(new CalculatorConfiguration.Result(CalculatorConfiguration.Result.ParameterType.RUNTIME, "HALF",
                CalculatorConfiguration.Result.DataType.Float));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes its buffered data into the byte
        // array before the array is read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(configuration);
        }
        CalculatorConfiguration read = (CalculatorConfiguration) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // BigDecimal equals also compares scale, so the read value must be exactly 2, not 2.0.
        assertEquals(new BigDecimal("2"), read.getOperand2().getConstantValue());
        assertEquals("HALF", read.getResult().getParamName());
    }
}
