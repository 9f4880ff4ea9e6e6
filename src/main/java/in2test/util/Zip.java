package in2test.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses strings, growing the buffers on retry
 * when they are too small.
 */
public class Zip
{
    /**
     * Each retry multiplies the buffer by 10, so five tries reach 10^4 times the starting size.
     */
    private int numRetries = 5;

    public Zip()
    {
    }

    public Zip(int numRetries)
    {
        this.numRetries = numRetries;
    }

    /**
     * Compress the inputString and return a binary array.
     *
     * @param inputString the string to compress
     * @return a byte array with compressed data
     */
    public byte[] compress(String inputString){
        // getBytes uses the platform default charset, and decompress decodes with the same
        // default, so both ends must run under one default.
        byte[] input = inputString.getBytes();
        Log.write("Zip.compress: inputString size=" + inputString.length());

        // Start with a buffer as large as the input, and at least one byte; it grows on each
        // retry when the compressed data doesn't fit.
        int compressedBufferSize = Math.max(1, inputString.length());

        // The starting size is the character count, which can be below the byte count for
        // non-ASCII text.
        for (int i=0;i<numRetries;i++){
            byte[] compressedOutput = new byte[compressedBufferSize];
            Log.write("Zip.compress: compressedBuffer size=" + compressedBufferSize);

            // Compress the bytes
            Deflater compresser = new Deflater();

            // A fresh Deflater on each attempt compresses the whole input again from the start.
            compresser.setInput(input);
            compresser.finish();

            int compressedDataLength = compresser.deflate(compressedOutput);
            compresser.end();
            Log.write("Zip.compress: Finished=" + compresser.finished());

            // finished() is true only once all input has been written out, so a partly filled
            // result is never returned.
            if (compresser.finished()){
                // stuff into a ByteArrayOutputStream
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(compressedDataLength);

                // Only the compressedDataLength bytes actually written are copied, leaving out the
                // unused tail of the buffer.
                outputStream.write(compressedOutput, 0, compressedDataLength);
                byte[] output = outputStream.toByteArray();
                Log.write("Zip.compress: Returned   size=" + output.length);

                return(output);
            }
            compressedBufferSize *= 10;
        }

        // The size was multiplied once more after the last try, so dividing by 10 reports the
        // largest size actually tried.
        throw new In2testException("Zip.compress",
            "Buffer of size " + compressedBufferSize/10 +
            " unable to store compressed data of size " + inputString.length());
    }

    /**
     * Decompresses a previously compressed binary (Java default format)
     *
     * @param compressedBytes the binary array to decompress
     * @return a string holding the decompressed data
     */
    public String decompress(byte[] compressedBytes)
    {
        // Start with a buffer ten times the compressed size; it grows on each retry
        int decompressedBufferSize = compressedBytes.length * 10;
        Log.write("Zip.decompress: inputBinary size=" + compressedBytes.length);

        for (int i=0;i<numRetries;i++){
            Log.write("Zip.decompress: decompressedBuffer size=" + decompressedBufferSize);

            // Decompress the bytes
            Inflater decompresser = new Inflater();

            decompresser.setInput(compressedBytes, 0, compressedBytes.length);

            byte[] result = new byte[decompressedBufferSize];
            int resultLength;
            try{
                // Data not in zlib format throws DataFormatException, which is rethrown wrapped
                // and not retried.
                resultLength = decompresser.inflate(result);
            }catch (DataFormatException e)
            {
                throw new In2testException("Zip.decompress", e);
            }
            finally
            {
                // end() frees the native state. Each retry builds a new Inflater, so nothing
                // carries over between tries.
                decompresser.end();
            }
            Log.write("Zip.decompress: Finished=" + decompresser.finished());

            if (decompresser.finished()){
                // Only resultLength bytes are decoded, using the same default charset as compress.
                String outputString = new String(result, 0, resultLength);

                Log.write("Zip.decompress: Returned size=" + outputString.length());
                return(outputString);
            }
            decompressedBufferSize *= 10;
        }

        throw new In2testException("Zip.decompress",
            "Buffer of size " + decompressedBufferSize/10 +
            " unable to store uncompressed data of size " + compressedBytes.length);
    }
}
