package co.belrabex.hypersecuresdk.workflows.fr.listeners;

import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives the one result of a recognition or registration request: an error, or null and the
 * server's response, with the paths of the images that were sent.
 */
public interface FRResultListener {
    void onResult(HVFRError error, JSONObject response, ArrayList<String> paths);
}
